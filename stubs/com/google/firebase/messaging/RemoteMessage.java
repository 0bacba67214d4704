// Stand-in for Firebase Cloud Messaging's RemoteMessage, which no registry here serves: a push
// message with its id, its data and an optional notification payload, built by whoever plays the
// push service.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final String _messageId;
    private final Map<String, String> _data;
    private final Notification _notification;

    public RemoteMessage(String messageId, Map<String, String> data, Notification notification) {
        _messageId = messageId;
        _data = data;
        _notification = notification;
    }

    public String getMessageId() {
        return _messageId;
    }

    public Map<String, String> getData() {
        // Firebase's getData never gives null; this stub returns the map as passed, null included.
        return _data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return _notification;
    }

    public static class Notification {
        private final String _title;
        private final String _body;
        private final String _tag;
        private final String _color;

        public Notification(String title, String body, String tag, String color) {
            _title = title;
            _body = body;
            _tag = tag;
            _color = color;
        }

        public String getTitle() {
            return _title;
        }

        public String getBody() {
            return _body;
        }

        public String getTag() {
            return _tag;
        }

        public String getColor() {
            return _color;
        }
    }
}
