/*
 * Adds plugin and repeat actions to the host's native message long-press menu. install hooks the
 * host method that builds the menu's Pair. On each call on the main thread, append reads the
 * receiver's item list and message, then adds dynamic-proxy items that implement the host item
 * interface. Because the interface's method names differ between host layouts, the constructor
 * picks a menuShape from the signatures it finds. Each proxy call is translated into one common
 * set of names before it is answered. Selecting an item defers the real work to the main looper
 * through open.
 */
package io.github.rallavan.xhsmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

final class PluginMessageMenuHost {
    private static final String TAG="RedCatMessageMenu";
    private static final int REPEAT_ITEM_KEY=-2104081856;
    private static final int ITEM_KEY=REPEAT_ITEM_KEY-1;
    private final ClassLoader loader;
    private final AiChatHost chat;
    private final Class<?> itemType;
    private final Field content,items;
    private final int menuShape;
    private final Handler main=new Handler(Looper.getMainLooper());
    private PluginMessageMenuHost(ClassLoader loader,AiChatHost chat,Class<?> owner,
                                  Class<?> message,boolean host9572902,
                                  boolean host95809Layout)
            throws ReflectiveOperationException{
        this.loader=loader;
        this.chat=chat;
        String hostPackage=owner.getPackage().getName();
        itemType=loader.loadClass(hostPackage+".b");
        Class<?> sheet=loader.loadClass(hostPackage+".n");
        // The order of these checks matters. host95809Layout is tried first, and host9572902
        // yields shape 2 without any signature check. The remaining shapes are told apart only by
        // which public methods exist and what they return. No match aborts construction, so
        // install logs a warning and adds no hook.
        if(host95809Layout&&hasMethod(itemType,"k",String.class,sheet,message)&&
                hasMethod(itemType,"e",void.class,Context.class,sheet,message)&&
                hasMethod(itemType,"g",int.class)&&hasMethod(itemType,"i",int.class))
            menuShape=4;
        else if(host9572902)menuShape=2;
        else if(hasMethod(itemType,"b",String.class,sheet,message))menuShape=0;
        else if(hasMethod(itemType,"d",String.class,sheet,message)&&
                hasMethod(itemType,"b",void.class,Context.class,sheet,message)&&
                hasMethod(itemType,"e",loader.loadClass("kotlin.Pair"),Context.class,sheet,message)&&
                hasMethod(itemType,"i",boolean.class,sheet,message))menuShape=1;
        else if(hasMethod(itemType,"e",String.class,sheet,message)&&
                hasMethod(itemType,"c",void.class,Context.class,sheet,message)&&
                hasMethod(itemType,"b",
                        loader.loadClass("kotlin.Pair"),Context.class,sheet,message)&&
                hasMethod(itemType,"f",boolean.class,sheet,message)&&
                hasMethod(itemType,"g",boolean.class,int.class))menuShape=3;
        else throw new NoSuchMethodException("message menu item roles");
        // The message and item list are read from fields "c" and "j" of the hooked method's owner.
        // The exact type checks stop append's unchecked ArrayList cast and content reads from
        // running against a different class layout.
        content=owner.getDeclaredField("c");
        items=owner.getDeclaredField("j");
        if(!itemType.isInterface()||content.getType()!=message||items.getType()!=ArrayList.class)
            throw new NoSuchFieldException("message menu signature");
        content.setAccessible(true);
        items.setAccessible(true);
    }
    private static boolean hasMethod(Class<?> owner,String name,Class<?> returnType,
                                     Class<?>... parameters){
        try{
            // getMethod sees only public methods, inherited ones included. The return type must
            // match exactly, and a missing method gives false instead of throwing.
            return owner.getMethod(name,parameters).getReturnType()==returnType;
        }catch(NoSuchMethodException unavailable){
            return false;
        }
    }
    static void install(XhsModule module,ClassLoader loader,AiChatHost chat,
                        Class<?> message){
        try{
            boolean host9572902=module.compat().host9572902();
            boolean host95809Layout=module.compat().host95809Layout();
            Method entry=host95809Layout?
                    loader.loadClass("l88.y").getDeclaredMethod("b"):
                    host9572902?loader.loadClass("v68.y").getDeclaredMethod("b"):
                            module.compat().method("s98.y","f");
            Class<?> owner=entry.getDeclaringClass();
            // The hooked method must return kotlin.Pair. Otherwise the hook would sit on an
            // unrelated method with the same name.
            if(!"kotlin.Pair".equals(entry.getReturnType().getName()))
                throw new NoSuchMethodException("message menu chunks");
            PluginMessageMenuHost host=new PluginMessageMenuHost(
                    loader,chat,owner,message,host9572902,host95809Layout);
            module.hook(entry).intercept(scope->{
                // The item list is changed only on the main thread; calls from other threads pass
                // straight through. A failure while appending shows a warning, but the original
                // method still runs, so the host menu is still built.
                if(Looper.myLooper()==Looper.getMainLooper()){
                    try{
                        host.append(scope.getThisObject());
                    }catch(ReflectiveOperationException | RuntimeException | LinkageError failure){
                        host.chat.menuWarning();
                    }
                }
                return scope.proceed();
            });
            module.compat().mark("plugin_menu");
            module.log(Log.INFO,TAG,"原生消息长按菜单入口已挂载");
        }catch(ReflectiveOperationException | RuntimeException | LinkageError failure){
            module.log(Log.WARN,TAG,"原生消息长按菜单入口不可用："+
                    failure.getClass().getSimpleName());
        }
    }
    private void append(Object receiver)throws ReflectiveOperationException{
        ArrayList<Object> menu=(ArrayList<Object>)items.get(receiver);
        // A null or empty host list gets no extra items, not even the repeat item.
        if(menu==null||menu.isEmpty())return;
        // Earlier proxies are removed first so that calling the entry again on the same receiver
        // does not stack duplicate items.
        menu.removeIf(this::isPluginItem);
        Object message=content.get(receiver);
        if(chat.repeatMode("menu")){
            AiChatHost.RepeatTarget target=chat.repeatTarget(message);
            // When both items apply, the repeat item is added before the plugin item. Each
            // MenuItem carries either a repeat target or a menu target, never both.
            if(target!=null)menu.add(Proxy.newProxyInstance(loader,new Class<?>[]{itemType},
                    new MenuItem(null,List.of(),target)));
        }
        // The plugin item is added only when at least one entry is registered and the message
        // resolves to a target.
        List<PluginMenuRoutes.Entry> entries=chat.messageMenuEntries();
        if(entries.isEmpty())return;
        AiChatHost.MenuTarget target=chat.messageMenuTarget(message);
        if(target==null)return;
        menu.add(Proxy.newProxyInstance(loader,new Class<?>[]{itemType},
                new MenuItem(target,entries,null)));
    }
    private boolean isPluginItem(Object item){
        // Matches only proxies whose handler is a MenuItem, so host items and other proxies are
        // never removed.
        return item!=null&&Proxy.isProxyClass(item.getClass())&&
                Proxy.getInvocationHandler(item) instanceof MenuItem;
    }
    private final class MenuItem implements InvocationHandler{
        private final AiChatHost.MenuTarget target;
        private final List<PluginMenuRoutes.Entry> actions;
        private final AiChatHost.RepeatTarget repeat;
        private MenuItem(AiChatHost.MenuTarget target,
                         List<PluginMenuRoutes.Entry> actions,
                         AiChatHost.RepeatTarget repeat){
            this.target=target;
            this.actions=actions;
            this.repeat=repeat;
        }
        @Override
        public Object invoke(Object proxy,Method rawMethod,Object[] args){
            String method=rawMethod.getName();
            // Shapes 1 to 3 and 4 are remapped to the shape-0 names that the final switch answers.
            // For example, in shape 2 a call to "i" becomes "j" and returns -1, and in shape 4 "k"
            // becomes "b" and returns the label. Shape 0 names pass through unchanged.
            if(menuShape==1||menuShape==2||menuShape==3)method=switch(menuShape){
                case 2->switch(method){
                    case "b"->"i";case "c"->"g";case "d"->"e";case "e"->"f";
                    case "f"->"d";case "g"->"h";case "h"->"b";case "i"->"j";
                    case "j"->"k";case "k"->"c";default->method;
                };case 3->switch(method){
                    case "b"->"c";case "c"->"d";case "d"->"k";case "e"->"b";
                    case "g"->"g";case "h"->"i";case "i"->"h";default->method;
                };default->switch(method){
                    case "b"->"d";case "c"->"e";case "d"->"b";case "e"->"c";
                    case "f"->"i";case "g"->"f";case "i"->"g";default->method;
                };
            };
            if(menuShape==4)method=switch(method){
                case "b","c"->"g";case "e"->"d";case "g"->"h";case "i"->"j";
                case "k"->"b";case "a","h"->"c";default->method;
            };
            return switch(method){
                case "e","f","a","k"->false;
                case "g"->true;
                // The label is the fixed repeat text for a repeat item, the entry's own title when
                // there is exactly one entry, and otherwise a shared group label.
                case "b"->repeat!=null?"复读":actions.size()==1?
                        actions.get(0).title():"小红猫插件";
                case "j"->-1;
                case "priority"->Integer.MAX_VALUE;
                case "d"->{
                    // open is posted rather than run inline, so it starts after the host's click
                    // handling returns. The call itself returns null.
                    main.post(()->{
                        try{open();}catch(RuntimeException | LinkageError failure){
                            chat.menuWarning();
                        }
                    });
                    yield null;
                }
                case "h"->repeat!=null?android.R.drawable.ic_menu_rotate:
                        android.R.drawable.ic_menu_manage;
                // Repeat and plugin items use different constant keys, ITEM_KEY being one less
                // than REPEAT_ITEM_KEY, so the host can tell them apart.
                case "key"->repeat!=null?REPEAT_ITEM_KEY:ITEM_KEY;
                // Identity-based hashCode and equals keep each proxy distinct from every other
                // object, including other proxies built by this class.
                case "hashCode"->System.identityHashCode(proxy);
                case "equals"->proxy==args[0];
                case "toString"->"RedCatMessageMenuItem";
                default->null;
            };
        }
        private void open(){
            if(repeat!=null){
                chat.repeat(repeat,"menu");
                return;
            }
            Activity activity=target.activity();
            // The target and activity are checked again at click time because the menu can outlive
            // the message or screen it was built for.
            if(!chat.activeMenuTarget(target)||activity.isFinishing()||
                    activity.isDestroyed())return;
            List<PluginMenuRoutes.Entry> active=chat.messageMenuEntries();
            // Actions are narrowed to entries still registered now. Entries removed since the menu
            // was built are dropped, and a single survivor runs directly without a dialog.
            List<PluginMenuRoutes.Entry> current=actions.stream()
                    .filter(active::contains).toList();
            if(current.size()==1){
                chat.selectMessageMenu(target,current.get(0));
                return;
            }
            if(current.isEmpty())return;
            LinearLayout body=SettingsUi.column(activity);
            Dialog dialog=SettingsPanel.show(activity,"小红猫插件",body,null,true);
            for(PluginMenuRoutes.Entry action:current){
                Button choice=SettingsUi.button(activity,
                        action.title()+" · "+action.plugin(),false);
                body.addView(choice);
                // Each button dismisses the dialog before dispatching, so the dialog is already
                // closing when the chosen action starts.
                choice.setOnClickListener(chosen->{
                    dialog.dismiss();
                    chat.selectMessageMenu(target,action);
                });
            }
        }
    }
}
