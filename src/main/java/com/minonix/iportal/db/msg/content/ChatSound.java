/*
 * Holds the audio resource that Chat.getChatSound reads; it is null when the content has no audio
 * object.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatAudio;

/**
 * 语音消息的内容
 */
public class ChatSound {

	private ChatAudio audio;

	public ChatAudio getAudio() {
		return audio;
	}

	public void setAudio(ChatAudio audio) {
		this.audio = audio;
	}
}
