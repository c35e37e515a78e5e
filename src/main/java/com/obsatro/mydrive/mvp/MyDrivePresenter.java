package com.obsatro.mydrive.mvp;

/**
 * A presenter that follows its screen's life: resumed, paused and destroyed with it.
 */
public interface MyDrivePresenter {
    void resume();

    void pause();

    void destroy();
}
