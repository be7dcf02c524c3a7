package beldetia.util;

import java.net.URL;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

/**
 * Shows the splash screen of a desktop tool; {@link MarvinSplashScreen#disposeSplash()} closes it.
 */
public class SplashScreenUtils {

    /** The tools that have a splash screen. */
    public enum Product {
        Standardizer("Standardizer"),
        Structure_Checker("Structure Checker");

        private final String title;

        Product(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private SplashScreenUtils() {
    }

    public static void showSplashScreen(Product product, URL image) {
        MarvinSplashScreen.showSplash(image, product.getTitle());
    }
}
