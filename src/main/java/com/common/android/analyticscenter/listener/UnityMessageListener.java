package com.common.android.analyticscenter.listener;

/**
 * Handed in by a Unity game: delivers a message to a method of a game object (UnitySendMessage).
 */
public interface UnityMessageListener {
    void sendMessage(String gameObject, String method, String message);
}
