/*
 * Switches the running game client to a different account by reflection, resolving every class and
 * member through NameResolver symbols rather than fixed names. The constructor caches the client
 * singleton and the fields needed to tell whether a world or connection is active. prepare builds
 * the new user, auth and API services, key manager and reporting context, then returns a Change
 * that calls install when run. install refuses unless the client is fully disconnected, queues
 * field writes, applies them in order, and undoes the applied ones in reverse if any step fails.
 * Several branches depend on exact release strings and on which symbols the resolver knows.
 */
package neutron.core.portable.accounts;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import neutron.spi.NameResolver;

public final class ModernAccountGame implements AccountGame {
    /**
     * Symbols are slash-separated class names, optionally followed by "#member" and a JVM
     * descriptor, and are mapped by the resolver. API is already dotted because it is loaded
     * directly without resolution. REPORT, RESOURCES and SOCIAL end in a slash and are prefixes
     * joined to class names.
     */
    private static final String MC="net/minecraft/client/Minecraft", USER="net/minecraft/client/User", KEYS="net/minecraft/client/multiplayer/ProfileKeyPairManager", REPORT="net/minecraft/client/multiplayer/chat/report/", RESOURCES="net/minecraft/client/resources/", SOCIAL="net/minecraft/client/gui/screens/social/", REALMS="com/mojang/realmsclient/client/RealmsClient", GUI="net/minecraft/client/gui/Gui", API="com.mojang.authlib.minecraft.UserApiService";
    /**
     * release is compared by exact string equality to pick version-specific paths. client is the
     * singleton fetched once in the constructor.
     */
    private final ClassLoader loader; private final NameResolver names; private final Object client; private final String release;
    /**
     * Exactly one of screen or the gui/guiScreen pair is set by the constructor, and screen()
     * depends on that.
     */
    private final Field level, player, pending, server, screen; private final Method guiScreen; private final Object gui; private final Class<?> title, connecting;

    public ModernAccountGame(String release, Class<?> clientType, NameResolver names) throws Exception {
        // getInstance is static, so it is invoked with a null receiver. The loader comes from
        // clientType so reflective lookups see the game's classes.
        loader=clientType.getClassLoader(); this.names=names; this.release=release; client=method(MC+"#getInstance()Lnet/minecraft/client/Minecraft;").invoke(null);
        level=field(MC+"#level"); player=field(MC+"#player"); server=field(MC+"#singleplayerServer"); pending=field(MC+"#pendingConnection");
        title=type("net/minecraft/client/gui/screens/TitleScreen"); connecting=type("net/minecraft/client/gui/screens/ConnectScreen");
        // Newer releases keep the current screen on the Gui object instead of the client
        boolean guiOwner=names.has(GUI+"#screen()Lnet/minecraft/client/gui/screens/Screen;"); gui=guiOwner?get("gui"):null;
        // When the resolver knows Gui#screen(), the screen is read by invoking it on gui.
        // Otherwise it is read from the client field, and gui stays null.
        guiScreen=guiOwner?method(GUI+"#screen()Lnet/minecraft/client/gui/screens/Screen;"):null; screen=guiOwner?null:field(MC+"#screen");
    }
    /**
     * Passing false loads the class without running its static initializers.
     */
    private Class<?> load(String name) throws ClassNotFoundException { return Class.forName(name.replace('/','.'),false,loader); }
    private Class<?> type(String symbol) throws ClassNotFoundException { return load(names.className(symbol)); }
    /**
     * getDeclaredField only finds members declared on the resolved owner itself, not inherited
     * ones. setAccessible lets private fields be read and written.
     */
    private Field field(String symbol) throws Exception { Field f=load(names.owner(symbol)).getDeclaredField(names.memberName(symbol)); f.setAccessible(true); return f; }
    /**
     * The descriptor supplies only the parameter types, resolved against the game loader. For
     * example, "(Ljava/util/UUID;Z)V" gives [UUID, boolean]. The return type is ignored because
     * getDeclaredMethod matches on name and parameters.
     */
    private Method method(String symbol) throws Exception { Class<?>[] params=MethodType.fromMethodDescriptorString(names.descriptor(symbol),loader).parameterArray(); Method m=load(names.owner(symbol)).getDeclaredMethod(names.memberName(symbol),params); m.setAccessible(true); return m; }
    /**
     * The field is resolved again on every call, and nothing is cached.
     */
    private Object get(String field) throws Exception { return field(MC+"#"+field).get(client); }
    private Object screen() throws Exception { return guiScreen==null?screen.get(client):guiScreen.invoke(gui); }
    @Override public boolean title() throws Exception { return title.isInstance(screen()); }
    /**
     * True only when level, player, pending connection and integrated server are all null and the
     * current screen is not a ConnectScreen.
     */
    @Override public boolean disconnected() throws Exception { return level.get(client)==null && player.get(client)==null && pending.get(client)==null && server.get(client)==null && !connecting.isInstance(screen()); }
    @Override public UUID current() throws Exception { return (UUID)method(USER+"#getProfileId()Ljava/util/UUID;").invoke(get("user")); }

    /**
     * The signature must match a declared constructor exactly, or NoSuchMethodException is thrown.
     */
    private static Object construct(Class<?> type, Class<?>[] signature, Object... args) throws Exception { Constructor<?> ctor=type.getDeclaredConstructor(signature); ctor.setAccessible(true); return ctor.newInstance(args); }
    private Object user(UUID id, String name, boolean microsoft, String token) throws Exception {
        // Without a User$Type#MSA symbol, the five-argument constructor is used and the microsoft
        // flag has no effect.
        Class<?> user=type(USER); if(!names.has(USER+"$Type#MSA")) return construct(user,new Class[]{String.class,UUID.class,String.class,Optional.class,Optional.class},name,id,token,Optional.empty(),Optional.empty());
        // 1.20.1 takes the profile id as an undashed string
        Object kind=field(USER+"$Type#"+(microsoft?"MSA":"LEGACY")).get(null); boolean stringId=release.equals("1.20.1");
        // On "1.20.1" the id is passed undashed, so 123e4567-e89b-12d3-a456-426614174000 becomes
        // 123e4567e89b12d3a456426614174000. The class of the type constant is used as the last
        // parameter type.
        return construct(user,new Class[]{String.class,stringId?String.class:UUID.class,String.class,Optional.class,Optional.class,kind.getClass()},name,stringId?id.toString().replace("-",""):id,token,Optional.empty(),Optional.empty(),kind);
    }

    /**
     * Every service lookup and fetch happens here, before any client field is written. A failure
     * therefore throws without changing the client.
     */
    @Override public Change prepare(UUID id, String name, boolean microsoft, String token) throws Exception {
        Object user=user(id,name,microsoft,token); boolean discovery=release.equals("26.3");
        Class<?> authType=load(discovery?"com.mojang.authlib.services.MinecraftServicesDiscoveryService":"com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService");
        // On "26.3" the auth service comes from a static factory, create or createOffline, given
        // the client's proxy. Other releases construct it directly with that proxy.
        Object auth=discovery?authType.getMethod(microsoft?"create":"createOffline",Proxy.class).invoke(null,get("proxy")):construct(authType,new Class[]{Proxy.class},get("proxy"));
        // Offline accounts use the OFFLINE API constant instead of a service built from the token.
        Class<?> apiType=load(API); Object api=microsoft?authType.getMethod("createUserApiService",String.class).invoke(auth,token):apiType.getField("OFFLINE").get(null);
        // On "1.20.1", props and profile stay null. A Microsoft account whose profile fetch
        // returns null aborts with IllegalStateException before any change is made.
        Object props=null; Object profile=null; if(!release.equals("1.20.1")){ props=microsoft?apiType.getMethod("fetchProperties").invoke(api):apiType.getField("OFFLINE_PROPERTIES").get(null); if(microsoft){ Object service=authType.getMethod("createMinecraftSessionService").invoke(auth); Class<?> session=load("com.mojang.authlib.minecraft."+(discovery?"SessionService":"MinecraftSessionService")); profile=session.getMethod("fetchProfile",UUID.class,boolean.class).invoke(service,id,true); if(profile==null) throw new IllegalStateException("Profile unavailable"); } }
        // Offline accounts share the static EMPTY_KEY_MANAGER. Microsoft accounts get a manager
        // built from the new API service, the new user and the game directory.
        Object keyManager=microsoft?method(KEYS+"#create(Lcom/mojang/authlib/minecraft/UserApiService;Lnet/minecraft/client/User;Ljava/nio/file/Path;)Lnet/minecraft/client/multiplayer/ProfileKeyPairManager;").invoke(null,api,user,((File)get("gameDirectory")).toPath()):field(KEYS+"#EMPTY_KEY_MANAGER").get(null);
        Object environment=method(REPORT+"ReportEnvironment#local()Lnet/minecraft/client/multiplayer/chat/report/ReportEnvironment;").invoke(null); Object reports=method(REPORT+"ReportingContext#create(Lnet/minecraft/client/multiplayer/chat/report/ReportEnvironment;Lcom/mojang/authlib/minecraft/UserApiService;)Lnet/minecraft/client/multiplayer/chat/report/ReportingContext;").invoke(null,environment,api);
        // props and profile are reassigned inside the branch above, so they are copied into locals
        // the lambda can capture. A friends service is created only when gui is non-null.
        Object properties=props; Object resolvedProfile=profile; Object friends=gui==null?null:authType.getMethod("createFriendsService",String.class).invoke(auth,token);
        return ()->install(name,user,api,keyManager,reports,properties,resolvedProfile,friends);
    }
    /** A pending field assignment that remembers the old value so it can be rolled back. */
    private static final class Write { final Object owner, value; final Field field; Object previous; Write(Object owner, Field field, Object value){this.owner=owner;this.field=field;this.value=value;} void apply()throws Exception{previous=field.get(owner);field.set(owner,value);} void undo()throws Exception{field.set(owner,previous);} }
    private Write change(String name, Object value) throws Exception { return new Write(client,field(MC+"#"+name),value); }
    private void clearCache(Object owner, String symbol) throws Exception { Object cache=field(symbol).get(owner); load("com.google.common.cache.Cache").getMethod("invalidateAll").invoke(cache); }

    private void install(String name, Object user, Object api, Object keys, Object reports, Object properties, Object profile, Object friends) throws Exception {
        // The check is repeated here because the client may have joined a world between prepare
        // and running the Change.
        if(!disconnected()) throw new IllegalStateException("Leave the world to switch accounts");
        // List order is the apply order, and rollback walks it backwards.
        Class<?> mc=type(MC), apiType=load(API); List<Write> writes=new ArrayList<>(); writes.add(change("user",user));
        writes.add(change("userApiService",api)); writes.add(change("profileKeyPairManager",keys)); writes.add(change("reportingContext",reports));
        // When profileFuture exists, profile and properties are stored as already-completed
        // futures holding the values from prepare. Otherwise profileProperties is replaced with a
        // fresh empty PropertyMap.
        if(names.has(MC+"#profileFuture")){ writes.add(change("profileFuture",CompletableFuture.completedFuture(profile))); writes.add(change("userPropertiesFuture",CompletableFuture.completedFuture(properties))); }
        else writes.add(change("profileProperties",load("com.mojang.authlib.properties.PropertyMap").getConstructor().newInstance()));
        // The splash manager lives on the client or on gui, depending on which layout the
        // constructor detected.
        Object splash=gui==null?get("splashManager"):field(GUI+"#splashManager").get(gui); writes.add(new Write(splash,field(RESOURCES+"SplashManager#user"),user));
        Object realms=construct(type(REALMS),new Class[]{String.class,String.class,mc},method(USER+"#getSessionId()Ljava/lang/String;").invoke(user),name,client);
        // The owner is null because this write targets a static field, and it is queued only when
        // the resolver knows that field.
        if(names.has(REALMS+"#realmsClientInstance")) writes.add(new Write(null,field(REALMS+"#realmsClientInstance"),realms));
        writes.add(change("realmsDataFetcher",construct(field(MC+"#realmsDataFetcher").getType(),new Class[]{type(REALMS)},realms)));
        // Skin caches are cleared at once and are not part of writes, so a rollback does not
        // restore them.
        String cache=release.equals("1.20.1")?"insecureSkinCache":"skinCache"; clearCache(get("skinManager"),RESOURCES+"SkinManager#"+cache); if(names.has(MC+"#playerSkinRenderCache")){Object heads=get("playerSkinRenderCache");clearCache(heads,"net/minecraft/client/renderer/PlayerSkinRenderCache#renderInfoCache");clearCache(heads,"net/minecraft/client/renderer/PlayerSkinRenderCache#defaultSkinCache");}
        // The new telemetry manager is built before any write is applied. The old one is kept so
        // it can be closed after success, and close is resolved early so the catch block can use
        // it.
        Object oldTelemetry=get("telemetryManager"); Method retireTelemetry=method("net/minecraft/client/telemetry/ClientTelemetryManager#close()V"); Object telemetry=construct(field(MC+"#telemetryManager").getType(),new Class[]{mc,apiType,type(USER)},client,api,user); Object oldFriends=null,newFriends=null; Method closeFriends=null,startFriends=null,friendsEnabled=null; Object social; try{ writes.add(change("telemetryManager",telemetry)); Class<?> socialType=field(MC+"#playerSocialManager").getType();
        // With a friends service, a new update handler is built and passed to the social manager.
        // Its close, start and enabled-check methods are resolved now for later use.
        if(friends!=null){ Class<?> friendsType=load("com.mojang.authlib."+(release.equals("26.3")?"services":"yggdrasil")+".FriendsService"); Class<?> handler=field(MC+"#remoteFriendListUpdateHandler").getType(); oldFriends=get("remoteFriendListUpdateHandler"); closeFriends=method(SOCIAL+"RemoteFriendListUpdateHandler#close()V"); startFriends=method(SOCIAL+"RemoteFriendListUpdateHandler#start()V"); friendsEnabled=method(SOCIAL+"PlayerSocialManager#isFriendListEnabled()Z"); newFriends=construct(handler,new Class[]{friendsType,mc},friends,client); social=construct(socialType,new Class[]{mc,apiType,friendsType,handler},client,api,friends,newFriends); writes.add(change("remoteFriendListUpdateHandler",newFriends)); }else social=construct(socialType,new Class[]{mc,apiType},client,api);
        writes.add(change("playerSocialManager",social)); }catch(Exception failure){ if(newFriends!=null) closeFriends.invoke(newFriends); retireTelemetry.invoke(telemetry); throw failure; } int applied=0;
        // applied counts completed writes, so rollback undoes exactly those. A failure while
        // starting the friend handler also rolls back every write.
        try{ for(Write w:writes){w.apply();applied++;} if(newFriends!=null&&(Boolean)friendsEnabled.invoke(social)) startFriends.invoke(newFriends); }
        // Roll back every applied write in reverse order and discard the new services
        catch(Exception failure){ while(applied>0){applied--;writes.get(applied).undo();} if(newFriends!=null) closeFriends.invoke(newFriends); retireTelemetry.invoke(telemetry); throw failure; }
        // Old services are closed only after every write has succeeded. A rollback leaves them
        // running and closes the new ones instead.
        if(oldFriends!=null) closeFriends.invoke(oldFriends); retireTelemetry.invoke(oldTelemetry);
    }
}
