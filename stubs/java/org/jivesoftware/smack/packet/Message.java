/*
 * Stand-in for the app maker's modified Smack Message, which replaces Smack 3.2.1's own class (the
 * project's classes come before the Smack jar on the class path). It has the members that Smack
 * 3.2.1 and this project call on a Message, plus the maker's thirteen accessors used by
 * XmppConnection.handleMessage. Smack 3.2.1's parser keeps only a message's standard attributes and
 * children, so those thirteen stay empty on received messages.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps bodies and subjects as lists of language-tagged texts, where a null language resolves to
 * the message's own language and otherwise to the packet default. getBody, setBody, getSubject and
 * setSubject work on the entry in that resolved language, and setBody or setSubject drops that
 * entry before adding the new one. toXML writes, in order: the attributes; subjects, then bodies,
 * with xml:lang only on those in a non-default language; the thread; the error, only for type
 * error; and the extensions.
 */
public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error;

        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            } catch (Exception e) {
                return normal;
            }
        }
    }

    /** A text in one language: the common part of Body and Subject. */
    private static class Text {
        final String language;
        final String text;

        Text(String language, String text) {
            this.language = language;
            this.text = text;
        }
    }

    public static class Body extends Text {
        Body(String language, String text) {
            super(language, text);
        }
    }

    public static class Subject extends Text {
        Subject(String language, String text) {
            super(language, text);
        }
    }

    private Type type = Type.normal;
    private String thread;
    private String language;
    private final List<Body> bodies = new ArrayList<Body>();
    private final List<Subject> subjects = new ArrayList<Subject>();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    private String language(String lang) {
        if (lang != null) {
            return lang;
        }
        return language != null ? language : getDefaultLanguage();
    }

    private static <T extends Text> T find(List<T> texts, String lang) {
        for (T t : texts) {
            if (lang.equals(t.language)) {
                return t;
            }
        }
        return null;
    }

    public String getBody() {
        return getBody(null);
    }

    public String getBody(String lang) {
        Body body = find(bodies, language(lang));
        return body == null ? null : body.text;
    }

    public void setBody(String body) {
        bodies.remove(find(bodies, language(null)));
        if (body != null) {
            addBody(null, body);
        }
    }

    public Body addBody(String lang, String body) {
        Body b = new Body(language(lang), body);
        bodies.add(b);
        return b;
    }

    public String getSubject() {
        return getSubject(null);
    }

    public String getSubject(String lang) {
        Subject subject = find(subjects, language(lang));
        return subject == null ? null : subject.text;
    }

    public void setSubject(String subject) {
        subjects.remove(find(subjects, language(null)));
        if (subject != null) {
            addSubject(null, subject);
        }
    }

    public Subject addSubject(String lang, String subject) {
        Subject s = new Subject(language(lang), subject);
        subjects.add(s);
        return s;
    }

    // The maker's own attributes: Smack 3.2.1's parser does not keep them, so they stay empty.

    public boolean isOfflinefile() {
        return false;
    }

    public boolean isImage() {
        return false;
    }

    public boolean isVoice() {
        return false;
    }

    public String getMember() {
        return null;
    }

    public String getMemberLoginId() {
        return null;
    }

    public String getRoomName() {
        return null;
    }

    public String getJoin() {
        return null;
    }

    public String getJoinName() {
        return null;
    }

    public String getNotifyType() {
        return null;
    }

    public String getPushType() {
        return null;
    }

    public String getPushurl() {
        return null;
    }

    public String getImgurl() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    private void appendTexts(StringBuilder buf, String element, List<? extends Text> texts) {
        for (Text t : texts) {
            buf.append('<').append(element);
            if (!t.language.equals(language(null))) {
                buf.append(" xml:lang=\"").append(t.language).append('"');
            }
            buf.append('>').append(StringUtils.escapeForXML(t.text)).append("</").append(element).append('>');
        }
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append('"');
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(language).append('"');
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append('"');
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append('"');
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append('"');
        }
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append('"');
        }
        buf.append('>');
        appendTexts(buf, "subject", subjects);
        appendTexts(buf, "body", bodies);
        if (thread != null) {
            buf.append("<thread>").append(thread).append("</thread>");
        }
        if (type == Type.error && getError() != null) {
            buf.append(getError().toXML());
        }
        buf.append(getExtensionsXML());
        return buf.append("</message>").toString();
    }
}
