/*
 * Builds hat geometry as coloured boxes on a shared MeshBuilder. draw picks the hat by its string
 * name, and the private builders add fixed boxes in the hat's local space. Fixed fabric colours
 * are mixed with the outfit accent colour taken from the pose.
 */
package neutron.core.portable.cosmetics;

final class Hats {
    private static final int KNIT = 0x303238;
    private static final int TWILL = 0x34465A;
    private static final int NAVY = 0x202D40;

	private Hats() {}

	/**
	 * Only "cap" and "headband" draw anything; any other name, including null, adds no geometry.
	 */
	static void draw(MeshBuilder mesh, String cosmetic, CosmeticPose pose) {
	    if ("cap".equals(cosmetic)) cap(mesh, pose.outfit.color);
	    else if ("headband".equals(cosmetic)) headband(mesh, pose.outfit.color);
    }

    /**
     * Three crown boxes narrow as y goes from -8.70 to -10.05 and end in an accent button. The
     * brim boxes reach out along negative z to -7.05. Two thin accent patches sit on the crown
     * front at z -4.75.
     */
    private static void cap(MeshBuilder mesh, int accent) {
        Mesh.box(mesh, -4.65f, -8.70f, -4.65f, 9.30f, 2.05f, 9.30f, TWILL);
        Mesh.box(mesh, -4.15f, -9.40f, -4.15f, 8.30f, .70f, 8.30f, TWILL);
        Mesh.box(mesh, -3.25f, -9.75f, -3.25f, 6.50f, .35f, 6.50f, TWILL);
        Mesh.box(mesh, -0.55f, -10.05f, -0.55f, 1.10f, .30f, 1.10f, accent);
        Mesh.box(mesh, -4.15f, -7.15f, -5.75f, 8.30f, .50f, 1.10f, NAVY);
        Mesh.box(mesh, -3.75f, -7.15f, -6.65f, 7.50f, .50f, .90f, NAVY);
        Mesh.box(mesh, -3.10f, -7.15f, -7.05f, 6.20f, .50f, .40f, accent);
        Mesh.box(mesh, -0.95f, -8.55f, -4.75f, 1.45f, .95f, .10f, accent);
        Mesh.box(mesh, 0.50f, -8.55f, -4.75f, .55f, .45f, .10f, accent);
    }

    private static void headband(MeshBuilder mesh, int accent) {
        Mesh.box(mesh, -4.60f, -6.65f, -4.60f, 9.20f, 1.65f, 9.20f, KNIT);
        // The accent stripe is 0.08 larger than the knit band on every side, so it covers the
        // band's middle.
        Mesh.box(mesh, -4.68f, -6.35f, -4.68f, 9.36f, 1.05f, 9.36f, accent);
        // At z -4.76 these knit strips sit just in front of the accent stripe's -4.68 face.
        Mesh.box(mesh, 1.35f, -6.24f, -4.76f, 1.70f, .27f, .08f, KNIT);
        Mesh.box(mesh, 1.90f, -5.87f, -4.76f, 1.70f, .27f, .08f, KNIT);
    }
}
