/* Stand-in for libgame.so, the game's native library (the cocos2d-x game in C++, not rebuilt
 * here). It holds nothing: SeawarActivity only needs System.loadLibrary("game") to find it. */
