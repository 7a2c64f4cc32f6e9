package com.mivorio.dev627090.app638747;

/**
 * How the screens play a playlist; streaming is the only kind.
 */
public enum PlayerType {
	STREAM
}
