package de.is2.sign.service;

import de.is2.sign.service.model.exceptions.DocumentStoreException;

/**
 * Callback for a running upload. It gets the running byte total and is told when the upload fails.
 */
public interface ProgressHandler
{
  /**
   * Ladevorgang abbrechen; darf eine DocumentStoreException werfen.
   * @throws DocumentStoreException
   */
  void abort() throws DocumentStoreException;
  
  /**
   * der neue Stand der hochgeladenen Datenmenge
   * @param sum
   */
  void setUploadedSize(long sum);
}
