/*
 * Immutable result of a server lookup: buin, name, address and port, set once in the constructor
 * and read through getters; toString prints all four fields on one line for logging.
 */
package im.xinda.youdu.jgapi;

/** An enterprise server found by name (OnFetchServerInfoSucc/Failed). */
public final class ServInfo {
    final int mBuin;
    final String mName;
    final String mAddr;
    final int mPort;

    public ServInfo(int buin, String name, String addr, int port) {
        this.mBuin = buin;
        this.mName = name;
        this.mAddr = addr;
        this.mPort = port;
    }

    public int getBuin() {
        return mBuin;
    }

    public String getName() {
        return mName;
    }

    public String getAddr() {
        return mAddr;
    }

    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return "ServInfo{buin=" + mBuin + ",name=" + mName + ",addr=" + mAddr + ",port=" + mPort + "}";
    }
}
