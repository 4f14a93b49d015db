// Stand-in for appcompat-v7 ActionBar: hands on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayShowTitleEnabled(boolean enabled) { bar.setDisplayShowTitleEnabled(enabled); }
    public void hide() { bar.hide(); }
}
