/*
 * Lists the slots of a PKCS#11 native library that have a token present, through the IAIK wrapper,
 * and finds one by slot id or by label. The constructor only checks the library path; obterSlots
 * loads and initializes the module (accepting one that is already initialized), then copies each
 * slot's id, label and serial number into SlotDataInfo objects. Both lookup methods call
 * obterSlots again on every call and scan its result linearly. The module loaded last is kept in a
 * field so that close() can finalize it, and failures surface as ProviderException.
 */
package com.peldedex.dfe.certificado;

import com.peldedex.dfe.util.PeldedexLogger;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.security.ProviderException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IaikPkcs11Wrapper {

    private static Logger logger = PeldedexLogger.instance();
    /**
     * A full path or a bare library name, handed unchanged to Module.getInstance.
     */
    private String moduleName_;
    /**
     * Overwritten by each obterSlots call, so close() finalizes only the latest module; it stays
     * null until the first call.
     */
    private Module module;

    public IaikPkcs11Wrapper(String pathDLL) {

        // se é um caminho completo para uma biblioteca
        File libraryFile = new File(pathDLL);
        // A bare name such as "lib.dll" equals its own getName() and skips the file check, leaving
        // the lookup to the native loader; a name with a directory part must be an existing file,
        // otherwise ProviderException.
        if ((!libraryFile.getName().equals(pathDLL)) && (!(new File(pathDLL).isFile()))) {
            String msg = "Biblioteca " + pathDLL + " no existe";
            throw new ProviderException(msg);
        }
        moduleName_ = pathDLL;
        logger.info("Inicializando biblioteca PKCS#11 " + pathDLL);
    }

    /**
     * A non-static inner class, so obterSlots can set its private fields directly.
     */
    public final class SlotDataInfo {

        private long slotID;
        private String serialNumber;
        private String label;

        /**
         * Any Throwable while reading the serial, including NullPointerException on a null
         * tokenInfo, is swallowed and leaves serialNumber null; obterSlots only calls this with a
         * non-null value.
         */
        private void setTokenInfo(TokenInfo tokenInfo) {
            try {
                this.serialNumber = String.valueOf(tokenInfo.getSerialNumber());
            } catch (Throwable e) {
                logger.info("Nao foi possivel obter os dados do serial");
            }

            if (tokenInfo != null) {
                logger.info("Maximo de Conexes: " + tokenInfo.getMaxSessionCount());
                logger.info("Conexes Ativas: " + tokenInfo.getSessionCount());

                logger.info("Serial do Token: '" + this.serialNumber + "'");
            }
        }

        public long getSlotID() {
            return slotID;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * Returns null when no slot matches; slotId is unboxed in the comparison, so a null argument
     * throws NullPointerException.
     */
    public SlotDataInfo obterSlotPorSlotId(Long slotId) throws ProviderException {
        logger.log(Level.WARNING, "VAI OBTER SLOT POR ID: ", slotId);
        SlotDataInfo[] slots = obterSlots();
        logger.log(Level.WARNING, "OBTENDO SLOT POR ID: ", slotId);
        SlotDataInfo slot = null;
        for (SlotDataInfo slotDataInfo : slots) {
            if (slotDataInfo.slotID == slotId) {
                slot = slotDataInfo;
                break;
            }
        }
        return slot;
    }

    /**
     * Only entries whose serial was read are compared, and a null label simply matches nothing,
     * returning null.
     */
    public SlotDataInfo obterSlotPorLabel(String label) throws ProviderException {
        logger.log(Level.WARNING, "VAR OBTER SLOT POR LABEL: ", label);
        SlotDataInfo[] slots = obterSlots();
        logger.log(Level.WARNING, "OBTENDO SLOT POR LABEL: ", label);
        SlotDataInfo slot = null;
        for (SlotDataInfo slotDataInfo : slots) {
            if (slotDataInfo.serialNumber != null && slotDataInfo.label.equals(label)) {
                slot = slotDataInfo;
                break;
            }
        }
        return slot;
    }

    /**
     * Each call loads and initializes the module and lists the slots, leaving the module initialized.
     * The returned SlotDataInfo objects are plain data that outlive the module.
     */
    public SlotDataInfo[] obterSlots() throws ProviderException {

        Module pkcs11Module;
        // baixo nível do wrapper para inicializar a biblioteca PKCS#11
        try {
            pkcs11Module = Module.getInstance(moduleName_);
        } catch (IOException ex) {
            String msg = "no foi possvel carregar o mdulo PKCS#11 " + moduleName_;
            throw new ProviderException(msg, ex);
        }
        // Stored so that a later close() finalizes this module; the failure paths below finalize
        // the local directly.
        this.module = pkcs11Module;

        try {
            // baixo nível initialize
            pkcs11Module.initialize(new DefaultInitializeArgs());
        } catch (PKCS11Exception ex) {
            // se o módulo já foi inicializado, apenas segue!
            if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                close(moduleName_, pkcs11Module);
                throw new ProviderException(ex.getMessage(), ex);
            }

            logger.info("PKCS#11 module j foi inicializado");

            // The check avoids the getInfo() native call when INFO is not logged.
            if (logger.isLoggable(Level.INFO)) {
                try {
                    logger.info("pkcs11.getInfo():\n " + pkcs11Module.getInfo());
                } catch (TokenException e2) {
                    logger.log(Level.WARNING, "module.getInfo()", e2);
                }
            }
        } catch (Throwable th) {
            // Any other failure also finalizes the module, but only the message is carried into
            // the ProviderException, not the cause.
            logger.log(Level.SEVERE, "Exceo inesperada", th);
            close(moduleName_, pkcs11Module);
            throw new ProviderException(th.getMessage());
        }

        {

            // obtém as informações dos slots com token presente
            try {
                // baixo nível getSlotList
                Slot[] slotList = pkcs11Module.getSlotList(true);

                // One entry per present-token slot, in the order the library reports them; the
                // array is empty when no token is inserted.
                SlotDataInfo[] result = new SlotDataInfo[slotList.length];

                Slot slot;
                for (int i = 0; i < slotList.length; i++) {
                    slot = slotList[i];
                    result[i] = new SlotDataInfo();
                    result[i].slotID = slot.getSlotID();

                    TokenInfo tokenInfo = null;

                    // get the token in the slot
                    try {
                        // baixo nível token
                        tokenInfo = slot.getToken().getTokenInfo();
                    } catch (PKCS11Exception ex) {
                        // token ausente ou não reconhecido: segue sem as informações do token
                        if (ex.getErrorCode() != PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED
                                && ex.getErrorCode() != PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
                            // Token-not-present and not-recognized errors leave an entry with just
                            // the slot id and null label and serial; any other error propagates to
                            // the TokenException catch below.
                            throw ex;
                        }

                    }

                    if (tokenInfo != null) {
                        result[i].label = tokenInfo.getLabel();
                        // Token info is read a second time here for the serial number and the
                        // session-count logging.
                        result[i].setTokenInfo(slot.getToken().getTokenInfo());
                    }
                }

                return result;
            } catch (TokenException e) {
                // Here the module is not finalized; it stays initialized and referenced by the
                // field.
                throw new ProviderException("Inicialização falhou: ", e);
            }
        }
        // The module stays initialized: the JDK's SunPKCS11 provider shares this module instance
        // and does not initialize it again. close() finalizes it.
    }

    /**
     * Does nothing before the first obterSlots call, because module is still null.
     */
    public void close() {
        close(moduleName_, module);
    }

    private static void close(String modulePath, Module module) {

        if (module == null) {
            return;
        }
        // Finalize failures are logged and never rethrown, so close() does not throw.
        logger.info("fechando pkcs11 module: " + modulePath);
        try {
            // baixo nível finalize
            module.finalize(null);
        } catch (Throwable th) {
            logger.log(Level.SEVERE, "no foi possvel fechar o mdulo " + modulePath, th);
        }

    }
}
