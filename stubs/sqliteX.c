/*
 * Stand-in for the native library sqliteX that ServiceMain's constructor loads through ReLinker.
 * The app keeps its stores with android.database.sqlite, so the library only has to load: the
 * build compiles this empty file to target/native/libsqliteX.so for the host.
 */
