package com.norlaren.android.advisor;

public final class AdvisorApplication_
    extends AdvisorApplication
{
    private static AdvisorApplication INSTANCE_;

    /**
     * Set in onCreate, so null until the application has been created.
     */
    public static AdvisorApplication getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
    }

}
