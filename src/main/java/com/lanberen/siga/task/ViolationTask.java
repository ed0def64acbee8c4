/*
 * Sends a violation to the API together with every buffered unsent one, or stores it locally when
 * there is no connection. On a send error the whole batch, new violation included, goes back into
 * the local buffer so a later call sends it again.
 */
package com.lanberen.siga.task;

import android.content.Context;

import com.lanberen.siga.api.SigaRestApi;
import com.lanberen.siga.model.Violation;
import com.lanberen.siga.persistance.dao.ViolationDao;
import com.lanberen.siga.util.NetworkUtil;

import java.util.List;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Tarea para enviar infracciones de forma asíncrona.
 */

public class ViolationTask {


    /**
     * Envía una infracción
     *
     * @param context contexto de la aplicación
     * @param violation infracción a enviar
     * @throws HttpClientErrorException error de red
     */
    public static void sendViolation(final Context context, Violation violation) throws HttpClientErrorException {

        // A null or empty user id means nothing is saved or sent.
        if (violation.getUserId() != null && !violation.getUserId().equals("")) {

            if (NetworkUtil.connectionType(context).equals(NetworkUtil.OFFLINE)) {
                ViolationDao.saveViolation(context, violation);
            } else {
                // Draining the buffer keeps a violation from being sent twice; the error handler
                // puts the batch back.
                List<Violation> violations = ViolationDao.clearUnsentViolationBuffer(context);
                violations.add(violation);
                SigaRestApi.sendViolations(violations, context)
                        .subscribe(result -> {

                        }, error -> {
                            ViolationDao.saveViolations(context, violations);
                        }, () -> {

                        });
            }
        }

    }
}
