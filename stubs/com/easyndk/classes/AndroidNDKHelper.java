/*
 * Stand-in for the EasyNDK bridge between the Java modules and the native Cocos2d-x game.
 * The native game is not part of this repository: messages sent to it are kept (and printed, one
 * line each), and receiveNativeMessage is the entry the native side would use to call a module.
 */
package com.easyndk.classes;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidNDKHelper {

    /** One message sent to the native side: the name of the native callback and its parameters. */
    public static class Message {
        public final String name;
        public final JSONObject params;

        Message(String name, JSONObject params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final Map<String, Object> receivers = new HashMap<String, Object>();
    private static final List<Message> sentMessages = new ArrayList<Message>();

    public static synchronized void AddNDKReceiver(Object receiver, String groupName) {
        receivers.put(groupName, receiver);
    }

    public static void SendMessageWithParameters(String methodToCall, JSONObject paramsObject) {
        Message message = new Message(methodToCall, paramsObject);
        synchronized (AndroidNDKHelper.class) {
            sentMessages.add(message);
        }
        System.out.println("to native: " + message);
    }

    /** Messages sent to the native side so far, oldest first. */
    public static synchronized List<Message> getSentMessages() {
        return new ArrayList<Message>(sentMessages);
    }

    /**
     * The native side's call: runs method of the receiver registered under group with params.
     * A missing group or method is reported as an IllegalArgumentException.
     */
    public static void receiveNativeMessage(String group, String method, JSONObject params) throws Exception {
        Object receiver;
        synchronized (AndroidNDKHelper.class) {
            receiver = receivers.get(group);
        }
        if (receiver == null) {
            throw new IllegalArgumentException("no receiver registered for group " + group);
        }
        Method target;
        try {
            target = receiver.getClass().getMethod(method, JSONObject.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("no method " + method + "(JSONObject) in group " + group);
        }
        try {
            target.invoke(receiver, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
        }
    }
}
