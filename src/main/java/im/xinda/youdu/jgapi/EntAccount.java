package im.xinda.youdu.jgapi;

/** One enterprise account bound to a mobile number (OnFetchEnterpriseInfoSucc). */
public final class EntAccount {
    /**
     * Fields are final and package-private, so an account cannot change after it is built.
     */
    final int mBuin;
    final String mAccount;
    final String mName;
    final String mEntName;

    /**
     * Values are stored as given with no null checks, so any getter may return null.
     */
    public EntAccount(int buin, String account, String name, String entName) {
        this.mBuin = buin;
        this.mAccount = account;
        this.mName = name;
        this.mEntName = entName;
    }

    public int getBuin() {
        return mBuin;
    }

    /** login name in the enterprise */
    public String getAccount() {
        return mAccount;
    }

    /** display name of the user */
    public String getName() {
        return mName;
    }

    public String getEntName() {
        return mEntName;
    }

    @Override
    public String toString() {
        return "EntAccount{buin=" + mBuin + ",account=" + mAccount + ",name=" + mName + ",entName=" + mEntName + "}";
    }
}
