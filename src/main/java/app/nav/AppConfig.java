package app.nav;

/**
 * The type of ScreenManager.config. Nothing reads a member of it yet.
 */
public class AppConfig {
}
