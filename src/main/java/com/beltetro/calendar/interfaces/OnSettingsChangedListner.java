package com.beltetro.calendar.interfaces;

/**
 * Callback contract; its single method deliberately shares the interface's exact spelling.
 */
public interface OnSettingsChangedListner {
    /** Ein Objekt das dieses Interface implementiert kann abhängig
     * von den Einstellungen ein View aktuallisieren
     *
     * @param refresh ob das View aktualisiert werden muss
     */
    void OnSettingsChangedListner(boolean refresh);
}
