/*
 * Builds a fog policy from a settings map, using FogModule's setting names and ranges, and hands
 * it to a FogControl port. configure turns the settings into per-medium density and color arrays
 * wrapped in a Policy. enable pushes the latest policy and disable clears it with null. If enable
 * runs before any configure, it pushes a null policy.
 */
package neutron.core.portable.features.render;

import java.util.Arrays;
import java.util.Map;

import neutron.core.features.fog.FogDensity;
import neutron.spi.port.FogControl;

final class PortableFog extends RenderFeature {
    private final FogControl port;
    private FogControl.Policy policy; private boolean active;

    PortableFog(FogControl port) { super("Fog", FogControl.class); this.port=port; }

    @Override public void configure(Map<String,Object> s) {
        // Densities are copied into FogControl.Medium slots by name. Darkness and powder snow are
        // only 0 or 1, and a color of -1 means no override. Each call builds new arrays captured
        // by a new Policy, so an already published policy never changes. While active, the new
        // policy replaces the old one at once.
        FogDensity density = new FogDensity(flag(s,"Remove Distance Fog",false),flag(s,"Remove Water Fog",false),flag(s,"Remove Lava Fog",false),flag(s,"Remove Blindness Fog",false),number(s,"Distance Fog Density",0,1.95,.05,1),number(s,"Water Fog Density",0,1.8,.05,1),number(s,"Lava Fog Density",0,1.95,.05,1),number(s,"Cloud Fog Density",0,1.95,.05,1),number(s,"Dimension Fog Density",0,1.95,.05,1)); float[] densities=new float[FogControl.Medium.values().length]; for(FogDensity.Medium k:FogDensity.Medium.values()) densities[FogControl.Medium.valueOf(k.name()).ordinal()]=density.forMedium(k); densities[FogControl.Medium.DARKNESS.ordinal()]=flag(s,"Remove Darkness Fog",false)?0:1; densities[FogControl.Medium.POWDER_SNOW.ordinal()]=flag(s,"Remove Powder Snow Fog",false)?0:1; int[] colours=new int[densities.length]; Arrays.fill(colours,-1); colours[FogControl.Medium.DISTANCE.ordinal()]=tint(s,"Distance",0xC3D7F0); colours[FogControl.Medium.CLOUD.ordinal()]=tint(s,"Cloud",0xDCE5F0); colours[FogControl.Medium.DIMENSION.ordinal()]=tint(s,"Dimension",0xB8A8C8); float start=number(s,"Distance Fog Start Scale",0,1,.05,1); policy=new FogControl.Policy(){ @Override public float density(FogControl.Medium m){return densities[m.ordinal()];}@Override public float distanceStart(){return start;}@Override public int color(FogControl.Medium m){return colours[m.ordinal()];}}; if(active) port.setFog(policy); }

    /**
     * computeIfAbsent stores the default color, with a full alpha byte, into the map even when the
     * override is off. Colors are masked to 24 bits, and strings are parsed as hex with an
     * optional '#': "#FF8800" gives 0xFF8800. Unparsable text falls back to the default.
     */
    private static int tint(Map<String,Object> s,String area,int fallback){ String key=area+" Fog Color"; boolean enabled=flag(s,"Override "+key,false); Object value=s.computeIfAbsent(key,w->0xFF000000|fallback); if(!enabled) return -1; if(value instanceof Number) return ((Number)value).intValue()&0xFFFFFF; if(value instanceof String){ String hex=(String)value; try{return (int)Long.parseLong(hex.startsWith("#")?hex.substring(1):hex,16)&0xFFFFFF;}catch(NumberFormatException error){return fallback;}} return fallback; }

    /**
     * disable passes null to clear the override. The built policy is kept so the next enable
     * reuses it.
     */
    @Override public void enable(){active=true;port.setFog(policy);} @Override public void disable(){active=false;port.setFog(null);} }
