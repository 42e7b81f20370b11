package com.minonix.iportal.db.msg.content.obj;

/**
 * 图片消息的原图
 */
public class ChatPic extends ChatResource {
}
