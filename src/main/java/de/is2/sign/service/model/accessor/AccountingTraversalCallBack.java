package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.AccountingDaten;

import java.util.Date;

/**
 * Callback-Instanz für Massen-Queries
 */
public interface AccountingTraversalCallBack {

    /**
     * Methode wird entsprechend der Query für jeden gefundenen Datensatz aufgerufen
     * @param obj
     * @param from
     * @param to
     * @throws Exception
     */
	public void call(AccountingDaten obj, Date from, Date to) throws Exception;

}
