package com.alsaro;

public abstract class BaseScreen extends BaseActivity {
    @Override
    protected boolean isCancelable() {
        // Screens of this kind can always be cancelled and run at the lowest priority, 0.
        return true;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
