/*
 * Holds two public string constants shared across the package.
 */
package galvatro.box;

public class QuickstartPreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String ImageChooser = "Selecciona una acción";
}
