package app.nav;

/**
 * Plain stand-in for the engine that ScreenManager starts and stops around
 * the app. It shows nothing of its own: its start hands on to the app, and
 * exit() ends the MIDlet.
 */
class Engine {

  static void startEngine() {
    ScreenManager.instance.initApp();
  }

  static void stopEngine() {
    // Nothing runs beside the app, so there is nothing to stop
  }

  static void exit() {
    ScreenManager.midlet.notifyDestroyed();
  }
}
