package com.teltenor.framework.example;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** A *Service bean that reports the transaction the configured advice opened around it. */
@Service
public class TxProbeService {

    /**
     * True only inside an actual transaction that is read-only.
     */
    public boolean queryReadOnly() {
        return TransactionSynchronizationManager.isActualTransactionActive()
                && TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }

    /**
     * False only inside a writable transaction.
     */
    public boolean saveReadOnly() {
        return !TransactionSynchronizationManager.isActualTransactionActive()
                || TransactionSynchronizationManager.isCurrentTransactionReadOnly();
    }
}
