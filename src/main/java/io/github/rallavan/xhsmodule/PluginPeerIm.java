/*
 * Locates the host IM's message mapper, incoming and local outgoing message buses, sender
 * companion, profile getter and send gate by reflection. Class names come from the compatibility
 * flags, and every member is type-checked in the constructor. Events reaching the bus's onNext are
 * recognised and converted to rows, and messages can be sent as the logged-in account. sendText
 * and sendMedia store a Submission in a thread-local, and observeLocalSubmit fills it in when the
 * host publishes a matching outgoing event on that same thread while the send is running.
 */
package io.github.rallavan.xhsmodule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class PluginPeerIm {
    /**
     * The strings are JVM method descriptors. compat.method resolves them only in the fallback
     * branch, and PROFILE only when host9572902 is false.
     */
    static final HostDexScanner.MethodId SEND=new HostDexScanner.MethodId(
            "b15.h4$a","h",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IILb15/o;)V");
    static final HostDexScanner.MethodId RECEIVE=new HostDexScanner.MethodId(
            "t05.o1","a","(Ljava/lang/Object;)Ljava/lang/Object;");
    static final HostDexScanner.MethodId PROFILE=new HostDexScanner.MethodId(
            "wq.f0","D",
            "()Lcom/xingin/account/entities/UserInfo;");
    /**
     * observed starts false and is set by observeLocalSubmit for the send in progress on the
     * owning thread.
     */
    private static final class Submission{final String account,room;final int kind;
        boolean observed;Submission(String account,String room,int kind){this.account=account;this.room=room;this.kind=kind;}}
    private final Class<?> rawMessage;
    private final Method map;
    private final Field bus;
    private final Field senderCompanion;
    private final Method send;
    private final Field localOutgoingBus;
    private final Field rawRoom;
    private final Field rawSender;
    private final Field rawReceiver;
    private final Field rawKind;
    private final Method onNext;
    private final Field mapperInstance;
    private final Method userInfo;
    private final Field profileInstance;
    private final Method userId;
    private final Method nickname;
    private final Field sendGate;
    private final Method allowSend;
    private final Constructor<?> analytics;
    /**
     * Being thread-local keeps concurrent sends on different threads from matching each other's
     * events.
     */
    private final ThreadLocal<Submission> submitting=new ThreadLocal<>();
    PluginPeerIm(ClassLoader loader,Class<?> row,HostCompatibility compat)
            throws ReflectiveOperationException {
        boolean host9572902=compat.host9572902();
        boolean newImMode=compat.host95809Layout();
        // newImMode is tested first, so when both flags are set the newer layout's class names
        // win.
        if(newImMode){
            Class<?> mapper=loader.loadClass("vx4.g");
            rawMessage=loader.loadClass("oy4.m");
            map=checked(mapper,"s",row,rawMessage);
            bus=loader.loadClass("bz4.s1").getField("g");
            Class<?> sender=loader.loadClass("kz4.e4");
            senderCompanion=sender.getField("Companion");
            send=checked(senderCompanion.getType(),"f",void.class,String.class,
                    String.class,String.class,int.class,int.class,
                    loader.loadClass("kz4.m"));
        }else if(host9572902){
            Class<?> mapper=loader.loadClass("qx4.g");
            rawMessage=loader.loadClass("ky4.m");
            map=checked(mapper,"s",row,rawMessage);
            bus=loader.loadClass("xy4.s1").getField("g");
            Class<?> analyticsType=loader.loadClass("fz4.m");
            Class<?> sender=loader.loadClass("fz4.f4");
            senderCompanion=sender.getField("Companion");
            send=checked(senderCompanion.getType(),"f",void.class,String.class,
                    String.class,String.class,int.class,int.class,analyticsType);
        }else{
            map=compat.method(ChatRecall.CONVERT);
            // In the fallback layout, the raw message type is taken from the mapper's first
            // parameter instead of being loaded by name.
            rawMessage=map.getParameterTypes()[0];
            String messagePackage=compat.method(RECEIVE).getDeclaringClass()
                    .getPackage().getName();
            bus=loader.loadClass(messagePackage+".v1").getField("g");
            send=compat.method(SEND);
            // send is declared in a nested class, and the Companion field is read from its
            // enclosing class. A top-level declaring class gives null and fails here.
            Class<?> sender=send.getDeclaringClass().getDeclaringClass();
            if(sender==null)throw new NoSuchFieldException("IM sender owner");
            senderCompanion=sender.getField("Companion");
        }
        // Both buses are read with get(null), so they must be static fields of the same class and
        // the same type.
        if(!Modifier.isStatic(bus.getModifiers()))
            throw new NoSuchFieldException("IM message bus");
        localOutgoingBus=bus.getDeclaringClass().getField("h");
        if(localOutgoingBus.getType()!=bus.getType()||
                !Modifier.isStatic(localOutgoingBus.getModifiers()))
            throw new NoSuchFieldException("IM outgoing bus");
        // Requires that the mapper returns the given row type and that send can be invoked on the
        // Companion instance.
        if(map.getReturnType()!=row||senderCompanion.getType()!=send.getDeclaringClass())
            throw new NoSuchMethodException("IM mapper or sender type");
        rawRoom=rawField(rawMessage,"chatId",String.class);
        rawSender=rawField(rawMessage,"senderId",String.class);
        rawReceiver=rawField(rawMessage,"receiverId",String.class);
        rawKind=rawField(rawMessage,"contentType",int.class);
        onNext=checked(bus.getType(),"onNext",void.class,Object.class);
        mapperInstance=map.getDeclaringClass().getField("INSTANCE");
        userInfo=profileMethod(compat,loader);
        profileInstance=userInfo.getDeclaringClass().getField("a");
        userId=checked(userInfo.getReturnType(),"getUserid",String.class);
        nickname=checked(userInfo.getReturnType(),"getNickname",String.class);
        // The gate class sits in send's package with the suffix ".l" for the two newer layouts and
        // ".n" otherwise. The method name changes the same way.
        Class<?> allowOwner=loader.loadClass(send.getDeclaringClass().getPackage().getName()+
                (host9572902||newImMode?".l":".n"));
        sendGate=allowOwner.getField("a");
        allowSend=checked(allowOwner,host9572902||newImMode?"a":"b",
                boolean.class,int.class,String.class);
        // The sixth parameter type of send needs a public no-argument constructor, and a fresh
        // instance is created for every send.
        analytics=send.getParameterTypes()[5].getConstructor();
    }
    static Method profileMethod(HostCompatibility compat,ClassLoader loader)
            throws ReflectiveOperationException{
        // Only host9572902 is checked here, so when both flags are set that fixed getter is used.
        if(compat.host9572902())
            return checked(loader.loadClass("xr.f0"),"x",
                    loader.loadClass("com.xingin.account.entities.UserInfo"));
        return compat.method(PROFILE);
    }
    private static Field rawField(Class<?> type,String name,Class<?> expected)
            throws NoSuchFieldException {
        Field field=type.getDeclaredField(name);
        if(field.getType()!=expected)throw new NoSuchFieldException(name);
        field.setAccessible(true);
        return field;
    }
    Method observerEntry(){return onNext;}
    boolean isMessageEvent(Object subject,Object event)throws ReflectiveOperationException{
        // The subject is compared by identity with the bus's current static value, so the same
        // message type published on other subjects is ignored.
        return rawMessage.isInstance(event)&&subject==bus.get(null);
    }
    Object toRow(Object event)throws ReflectiveOperationException{
        return map.invoke(mapperInstance.get(null),event);
    }
    String senderNickname(String account)throws ReflectiveOperationException{
        // Returns null when there is no profile, when the account is not the logged-in user id, or
        // when the gate called with (1, "push_msg") refuses. A non-String nickname gives "".
        Object profile=userInfo.invoke(profileInstance.get(null));
        if(profile==null||!account.equals(userId.invoke(profile))||
                !(boolean)allowSend.invoke(sendGate.get(null),1,"push_msg"))
            return null;
        Object name=nickname.invoke(profile);
        return name instanceof String?(String)name:"";
    }
    void observeLocalSubmit(Object subject,Object event)throws ReflectiveOperationException{
        Submission current=submitting.get();
        // Events are ignored when no send is in progress on this thread, when they are not raw
        // messages, or when they arrive on a subject other than the outgoing bus.
        if(current==null||!rawMessage.isInstance(event)||
                subject!=localOutgoingBus.get(null))return;
        // Every qualifying event overwrites the flag. A match needs the kind, the sender equal to
        // the account, and both chatId and receiverId equal to the room, so the last outgoing
        // event seen during the send decides the result.
        current.observed=rawKind.getInt(event)==current.kind&&
                current.account.equals(rawSender.get(event))&&
                current.room.equals(rawRoom.get(event))&&
                current.room.equals(rawReceiver.get(event));
    }
    boolean sendText(String account,String chatId,String text)throws ReflectiveOperationException{
        // Sending is allowed only for the logged-in account with an open gate. Text uses kind 1,
        // passed as the 1, 1 arguments of send.
        if(senderNickname(account)==null)return false;
        Submission current=new Submission(account,chatId,1);
        submitting.set(current);
        try{
            send.invoke(senderCompanion.get(null),account,chatId,text,1,1,analytics.newInstance());
            // True only if the host published a matching event synchronously on this thread before
            // invoke returned. Publishing on another thread or later leaves it false.
            return current.observed;
        }finally{
            // Clearing the slot in finally means a send that throws leaves no stale Submission for
            // later events on this thread.
            submitting.remove();
        }
    }
    boolean sendMedia(ChatRepeatMedia media,String account,String chatId,
                      ChatRepeatMedia.Payload payload)throws ReflectiveOperationException{
        if(senderNickname(account)==null)return false;
        Submission current=new Submission(account,chatId,payload.kind());
        submitting.set(current);
        try{
            // The expected kind comes from the payload, and media receives the companion and a
            // fresh analytics object to perform the send.
            media.send(senderCompanion.get(null),analytics.newInstance(),account,chatId,payload);
            return current.observed;
        }finally{
            submitting.remove();
        }
    }
    private static Method checked(Class<?> owner,String name,Class<?> returnType,
                                  Class<?>... parameters)throws NoSuchMethodException {
        Method method=owner.getMethod(name,parameters);
        // getMethod finds only public methods, and an inexact return type is reported as a missing
        // method.
        if(method.getReturnType()!=returnType)throw new NoSuchMethodException(name);
        return method;
    }
}
