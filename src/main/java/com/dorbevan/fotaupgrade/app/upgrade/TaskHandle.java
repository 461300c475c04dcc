/*
 * Describes how an upgrade task is to be built: whether it is enabled, and whether it uses
 * Mode_ZIP or Mode_PATCH. TaskBuilder collects these settings, and build() wraps the builder in a
 * handle.
 */
package com.dorbevan.fotaupgrade.app.upgrade;

public final class TaskHandle {

    public final static int Mode_ZIP = 1; //完整度版
    public final static int Mode_PATCH = 17; //差分包

    /**
     * enabled is copied at build time, but the mode stays in the builder. A later setMode on the
     * builder, or on any handle built from it, therefore changes the mode that every such handle
     * reports.
     */
    private TaskHandle(TaskBuilder builder) {
        this.builder = builder;
        this.enabled = builder.enabled;
    }

    boolean enabled = false;
    protected TaskBuilder builder;

    public boolean isEnabled() {
        return enabled;
    }

    public int getMode() {
        return builder.getMode();
    }

    public boolean isZipMode() {
        return builder.isZipMode();
    }

    public boolean isPatchMode() {
        return builder.isPatchMode();
    }

    public void setMode(int mode){
        if(builder != null)
            builder.setMode(mode);
    }

    public static class TaskBuilder {

        private boolean enabled = false;
        private boolean extra = false;
        private int mode = Mode_ZIP;

        public TaskBuilder setEnabled(boolean enabled){
            this.enabled = enabled;
            return this;
        }

        public TaskBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }
        public int getMode() {
            return mode;
        }
        private boolean isZipMode() {
            return mode == Mode_ZIP;
        }
        private boolean isPatchMode() {
            return mode == Mode_PATCH;
        }
        public TaskHandle build(){
            return new TaskHandle(this);
        }
    }
}
