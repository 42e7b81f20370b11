package com.minonix.iportal.db.msg.content.obj;

/**
 * 语音消息的声音
 */
public class ChatAudio extends ChatResource {
}
