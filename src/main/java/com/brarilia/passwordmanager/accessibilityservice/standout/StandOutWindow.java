package com.brarilia.passwordmanager.accessibilityservice.standout;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * One overlay window of a StandOutWindowService: the frame the service's onCreateView fills, added
 * to the WindowManager. Key events go to the service's onKeyEvent first.
 */
@SuppressLint("ViewConstructor")
public class StandOutWindow extends FrameLayout {

    public final int id;
    public final int flags;
    private final StandOutWindowService service;

    public StandOutWindow(StandOutWindowService service, int id) {
        super(service);
        this.service = service;
        this.id = id;
        this.flags = service.getFlags(id);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (service.onKeyEvent(id, this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
