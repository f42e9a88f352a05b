/*
 * Picks one entry of a fixed twelve-word table for a calendar day from its epoch-day number, so
 * widgets and tests agree on the word without stored state.
 */
package com.beltatra.estudio;

import java.time.LocalDate;

/** A Polish word of the day with its Spanish meaning and a hint to say it. */
record EagleDailyWord(String polish, String meaning, String pronunciation) {

    /**
     * The order here is the daily cycle, and inserting or removing an entry changes every day's
     * word. Example: epoch day 13 gives 13 mod 12 = 1, the second entry.
     */
    private static final EagleDailyWord[] WORDS = {
            new EagleDailyWord("Dzień dobry", "Buenos días", "yeñ DO-bri"),
            new EagleDailyWord("Dziękuję", "Gracias", "yen-KU-ye"),
            new EagleDailyWord("Proszę", "Por favor", "PRO-she"),
            new EagleDailyWord("Cześć", "Hola", "cheshch"),
            new EagleDailyWord("Przepraszam", "Perdón", "pshe-PRA-sham"),
            new EagleDailyWord("Do widzenia", "Adiós", "do vi-DZE-ña"),
            new EagleDailyWord("Smacznego", "Buen provecho", "smach-NE-go"),
            new EagleDailyWord("Na zdrowie", "¡Salud!", "na ZDRO-vie"),
            new EagleDailyWord("Jak się masz?", "¿Cómo estás?", "yak shie mash"),
            new EagleDailyWord("Woda", "Agua", "VO-da"),
            new EagleDailyWord("Dobranoc", "Buenas noches", "do-BRA-nots"),
            new EagleDailyWord("Kocham cię", "Te quiero", "KO-jam chie")
    };

    /** The same day always gives the same word, and the next day the next one. */
    static EagleDailyWord forDay(LocalDate day) {
        // floorMod keeps the index in range before 1970 too: epoch day -1 gives the last word.
        return WORDS[(int) Math.floorMod(day.toEpochDay(), WORDS.length)];
    }
}
