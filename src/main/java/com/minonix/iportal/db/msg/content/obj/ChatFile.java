package com.minonix.iportal.db.msg.content.obj;

/**
 * 文件消息的文件
 */
public class ChatFile extends ChatResource {
}
