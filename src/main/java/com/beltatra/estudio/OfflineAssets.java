/*
 * Maps request paths to MIME types for the asset handler and acts as an allowlist, since a null
 * result means the path is not served. Exact paths cover the home page and named media, and a
 * pattern matches the scene images.
 */
package com.beltatra.estudio;

import java.util.regex.Pattern;

final class OfflineAssets {
  /**
   * Matches one PNG file name made of letters, digits, _ or - in one of five folders; matches()
   * must cover the whole path, so "/assets/ruta-polonia/escenas/a/b.png" fails.
   */
  private static final Pattern ROUTE_PNG = Pattern.compile(
      "/assets/ruta-polonia/(?:escenas|selector|objetos|guias|banderas)/"
          + "[A-Za-z0-9_-]+\\.png");
  private OfflineAssets() {}
  static String mimeFor(String path) {
    if (path == null) return null;
    switch (path) {
      case "/assets/index.html": return "text/html";
      case "/assets/gracie/calm.png":
      case "/assets/gracie/happy.png":
      case "/assets/gracie/angry.png":
      case "/assets/gracie/nostalgic.png":
      case "/assets/gracie/scared.png":
      case "/assets/gracie/asleep.png":
      case "/assets/gracie/love.png":
      case "/assets/gracie/racha.png":
      case "/assets/gracie/leccion.png": return "image/png";
      case "/assets/gracie/racha-cuadros.webp":
      case "/assets/gracie/leccion-cuadros.webp": return "image/webp";
      case "/assets/racha/vuelo-inicio.webp": return "image/webp";
      case "/assets/racha/vuelo.gif": return "image/gif";
      case "/assets/gracie/racha.mp3":
      case "/assets/gracie/leccion.mp3": return "audio/mpeg";
    }
    return ROUTE_PNG.matcher(path).matches() ? "image/png" : null;
  }
}
