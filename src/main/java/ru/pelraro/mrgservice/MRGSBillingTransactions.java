/*
 * Records which purchase transactions have already been sent for which user. They are held in
 * memory as a list of transaction/userId maps and persisted to an encoded file under
 * MRGSFileManager's pastboard path. The constructor loads that file and falls back to an empty
 * list. isTransactionSent reloads from disk when the list is empty, and saveTransaction appends an
 * entry and rewrites the whole file. Both methods access the list only while holding
 * transactionsLock.
 */
package ru.pelraro.mrgservice;

import java.nio.charset.Charset;
import java.util.Comparator;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSBillingTransactions {

    private MRGSList sentTransactions;
    /**
     * Guards sentTransactions, which the reload path in isTransactionSent may replace with a
     * freshly loaded list.
     */
    private final Object transactionsLock = new Object();

    public MRGSBillingTransactions() {

        Optional<MRGSList> loaded = loadTransactionsList();

        if (loaded.isPresent()) {
            sentTransactions = loaded.get();
        } else {
            sentTransactions = new MRGSList();
        }
    }

    public boolean isTransactionSent(String transaction, String userId) {

        // An empty transaction or user id is reported as not sent, so entries stored with an empty
        // userId can never match.
        if (MRGSStringUtils.isEmpty(transaction) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        synchronized (transactionsLock) {

            // An empty in-memory list triggers a reload from disk before the search.
            if (sentTransactions == null || sentTransactions.size() == 0) {
                Optional<MRGSList> loaded = loadTransactionsList();
                sentTransactions = loaded.isPresent() ? loaded.get() : new MRGSList();
            }

            MRGSMap searchMap = new MRGSMap();
            searchMap.addObject("transaction", transaction);
            searchMap.addObject("userId", userId);

            // Only tells equal entries apart from unequal ones, so the list is scanned entry by entry
            Comparator<Object> sameTransaction = new Comparator<Object>() {

                @Override
                public int compare(Object o1, Object o2) {

                    // Each side uses different defaults, so two entries that both lack a key can
                    // never compare equal.
                    String userId1 = (String) ((MRGSMap) o1).get("userId", "firstUser");
                    String transaction1 = (String) ((MRGSMap) o1).get("transaction", "firstTransaction");

                    String userId2 = (String) ((MRGSMap) o2).get("userId", "secondUser");
                    String transaction2 = (String) ((MRGSMap) o2).get("transaction", "secondTransaction");

                    return userId1.equals(userId2) && transaction1.equals(transaction2) ? 0 : -1;
                }
            };

            for (Object sent : sentTransactions) {
                if (sameTransaction.compare(sent, searchMap) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public void saveTransaction(String transaction, String userId) {

        MRGSLog.function();

        // Only the transaction is required; a null or empty userId is still stored.
        if (MRGSStringUtils.isEmpty(transaction)) {
            return;
        }

        synchronized (transactionsLock) {

            MRGSMap map = new MRGSMap();
            map.addObject("transaction", transaction);
            map.addObject("userId", userId);

            sentTransactions.add(map);
            // The whole list is rewritten on every save, not just the new entry.
            saveTransactionsList(sentTransactions);
        }
    }

    public void saveTransactionsList(MRGSList list) {

        MRGSLog.function();

        // A null or empty list writes nothing and leaves any existing file unchanged.
        if (list == null || list.size() == 0) {
            return;
        }

        // The list is stored as UTF-8 JSON encoded with a key derived from a constant, and
        // loadTransactionsList reverses the same steps.
        byte[] rawData = MRGSJson.stringWithList(list).getBytes(Charset.forName("utf-8"));

        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        byte[] encrypted = MRGS.encode(rawData, key.getBytes());

        MRGSFileManager.writeFile(encrypted, getTransactionsdPath());
    }

    public Optional<MRGSList> loadTransactionsList() {

        MRGSLog.function();

        byte[] encryptedData = MRGSFileManager.readFile(getTransactionsdPath());

        // A missing file yields an empty result, which callers treat as no transactions sent.
        if (encryptedData == null) {
            return Optional.empty();
        }

        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        byte[] decryptedData = MRGS.decode(encryptedData, key.getBytes());

        if (decryptedData == null) {
            MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
            return Optional.empty();
        }

        // If parsing returns null, the result is empty rather than holding null.
        return Optional.ofNullable(MRGSJson.listWithString(new String(decryptedData, Charset.forName("utf-8"))));
    }

    public String getTransactionsdPath() {
        // The file name is appended with no separator, so the base path must supply any trailing
        // slash.
        return String.format("%stransactions.dat", MRGSFileManager.getPastboardPath());
    }
}
