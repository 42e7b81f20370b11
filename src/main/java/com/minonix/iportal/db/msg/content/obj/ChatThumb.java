package com.minonix.iportal.db.msg.content.obj;

/**
 * 图片或文件消息的缩略图
 */
public class ChatThumb extends ChatResource {
}
