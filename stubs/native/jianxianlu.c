/*
 * Stand-in for libjianxianlu.so, the game's native library (the cocos2d-x game itself), which is not
 * rebuilt here: an empty shared library, built by gcc for this machine, that Jianxianlu's System.load
 * loads.
 */
