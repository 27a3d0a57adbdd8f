// Stand-in for Brigadier: CommandExceptionType, the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
