package com.minonix.iportal.events;

/**
 * 要求消息页重新载入会话列表
 */
public class ReloadConvFragmentEvent {
}
