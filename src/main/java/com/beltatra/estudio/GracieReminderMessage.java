/*
 * Builds the Spanish reminder text for a learner. A day and an urgency flag pick one of two
 * rotating template sets, and the learner's name is put into the chosen body. An empty name gets a
 * fixed, name-free message instead.
 */
package com.beltatra.estudio;

import java.time.LocalDate;

/** Immutable notification copy. */
record GracieReminderMessage(String title, String body) {

    /**
     * Regular evening templates. Each body starts with a %s placeholder for the learner's name,
     * which forDay fills in.
     */
    private static final GracieReminderMessage[] DAILY = {
            new GracieReminderMessage("¿Volamos un rato?",
                    "%s, hoy te espera una nueva frase en polaco. ¿La practicamos?"),
            new GracieReminderMessage("Una palabra para tu día",
                    "%s, ven a descubrir qué puedes decir en polaco con unas pocas palabras."),
            new GracieReminderMessage("Gracie te acompaña",
                    "%s, una lección corta cabe en un descanso. ¿Seguimos donde lo dejamos?"),
            new GracieReminderMessage("Prueba tu próxima frase",
                    "%s, ¿qué podrías decir en tu próximo viaje por Polonia? Vamos a practicarlo."),
            new GracieReminderMessage("¿Despegamos?",
                    "%s, ponte a prueba con la próxima escena. Yo te doy pistas en el camino."),
            new GracieReminderMessage("Un rato de polaco",
                    "%s, si tienes unos minutos, ven a practicar una expresión que puedas usar mañana."),
            new GracieReminderMessage("Sigue tu viaje por Polonia",
                    "%s, abre la ruta y elige una lección. Te acompaño con la pronunciación."),
            new GracieReminderMessage("Pon en práctica lo que sabes",
                    "%s, ¿qué palabras recuerdas de tu última lección? Ven a probarlas.")
    };

    /**
     * Templates for the last hour before the streak expires, used only when forDay is called with
     * urgent set.
     */
    private static final GracieReminderMessage[] LAST_HOUR = {
            new GracieReminderMessage("Una lección para cuidar tu racha",
                    "%s, tu racha vence pronto. Si tienes un rato, hagamos una lección antes de medianoche."),
            new GracieReminderMessage("¿Damos un último vuelo?",
                    "%s, aún puedes sumar el día de hoy a tu racha con una práctica corta."),
            new GracieReminderMessage("Todavía estás a tiempo",
                    "%s, antes de que termine el día podemos practicar una frase más y conservar tu racha."),
            new GracieReminderMessage("Tu racha de polaco",
                    "%s, quedan pocos minutos para cuidar tu racha. Te acompaño si quieres practicar.")
    };

    /**
     * The name must not be null, since isEmpty is called on it at once. The same day and flag
     * always give the same message, so a repeated refresh on one day shows the same text.
     */
    static GracieReminderMessage forDay(LocalDate day, String name, boolean urgent) {
        // Without a name the bodies would begin with a bare comma, so fixed wording is returned
        // and no rotation is done.
        if (name.isEmpty()) return urgent
                ? new GracieReminderMessage("Tu racha vence pronto",
                        "Si tienes tiempo, practica una lección antes de medianoche.")
                : new GracieReminderMessage("¿Volamos un rato?",
                        "Cuando tengas un momento, ven a practicar polaco conmigo.");
        GracieReminderMessage[] options = urgent ? LAST_HOUR : DAILY;
        // floorMod keeps the index non-negative, including for days before 1970. For example,
        // epoch day 10 gives index 2 in both arrays (10 mod 8 and 10 mod 4).
        int index = Math.floorMod(day.toEpochDay(), options.length);
        GracieReminderMessage template = options[index];
        // A plain literal replace is used instead of String.format, so a name that contains % or
        // other format characters cannot break the text.
        return new GracieReminderMessage(template.title(), template.body().replace("%s", name));
    }
}
