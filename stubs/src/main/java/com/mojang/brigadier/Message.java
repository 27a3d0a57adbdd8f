// Stand-in for Brigadier: Message, the text of an error or tooltip (Minecraft's Component can implement it).
package com.mojang.brigadier;

public interface Message {
	String getString();
}
