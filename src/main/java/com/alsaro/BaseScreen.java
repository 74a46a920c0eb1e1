package com.alsaro;

public abstract class BaseScreen extends BaseActivity {
    @Override
    protected boolean isDrawerSuppressed() {
        // Screens of this kind have no drawer: home finishes them, and no drawer layout (0) is used.
        return true;
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }
}
