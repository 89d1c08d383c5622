package me.evmeza.remote;

/**
 * Uygulamanın ön plan durumunu takip eder.
 *
 * Tek bir boolean yerine başlatılmış activity sayısı tutuluyor: activity geçişlerinde
 * geçici onStop çağrıları olsa da startedCount > 0 olduğu sürece uygulama ön planda sayılır.
 * MainActivity.onStop() bu durumu gecikmeli olarak kontrol ederek arka plana geçişi tespit eder.
 */
public final class NayimeAppState {

  private NayimeAppState() {}

  /**
   * Only touched inside the synchronized methods, so the class lock guards it.
   */
  private static int startedCount = 0;

  static synchronized void onActivityStarted() {
    startedCount++;
  }

  static synchronized void onActivityStopped() {
    // Guarded at zero so an unmatched stop cannot push the count negative and hide a later start.
    if (startedCount > 0) startedCount--;
  }

  /**
   * Uygulama en az bir activity ile ön plandadır.
   * true  → en az bir activity başlatılmış durumda.
   * false → kapalı, minimize veya arka planda.
   */
  public static synchronized boolean isForeground() {
    return startedCount > 0;
  }
}
