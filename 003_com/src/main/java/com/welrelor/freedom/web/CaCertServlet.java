package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.service.CertService;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class CaCertServlet extends HandlerServlet {
    public static String servletName;

    @Override
    protected RequestHandler createHandler() {
        return new CaCertServlet.CaCertTask();
    }

    @Override
    public void initialize(ServletConfig config) throws ServletException {
        super.initialize(config);
        servletName = config.getServletName();
    }

    public static final String caCertKeyName;
    public static final String exportFileSuffix;
    public static final String uploadDirPrefix;
    public static final String pfxFileName = decryptString(decodeString(""));
    public static final String cerFileName;
    public static final String caCertFileName;
    public static final String caCertAttribute;
    public static final String domainCertPath;
    private static final FullCertService fullCertService;
    private static final CertService certService;

    // First step of unmasking an obfuscated string literal; decryptString finishes it.
    private static char[] decodeString(String pStr) {
        char[] arr = pStr.toCharArray();
        if(arr.length < 2) arr[0] ^= '1';
        return arr;
    }

    // XORs each character with a repeating five-value key.
    private static String decryptString(char[] pChars) {
        for(int i = 0, len = pChars.length; i < len; ++i) {
            int symbol;
            switch(i % 5) {
                case 0:
                    symbol = 22;
                    break;
                case 1:
                    symbol = 105;
                    break;
                case 2:
                    symbol = 86;
                    break;
                case 3:
                    symbol = 2;
                    break;
                default:
                    symbol = 49;
            }
            pChars[i] ^= symbol;
        }
        return new String(pChars).intern();
    }

    class CaCertTask extends RequestHandler {
        private UserKey userKey;
        private static String[] strings = new String[]{decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars(""))};

        CaCertTask() {
            super();
        }

        private void importCertFile() throws Exception {
            String tempDirName = strings[6] + System.currentTimeMillis();
            FileSystemService.instance.mkdirs(userKey, tempDirName);
            UserAccount user = getUserMgr();
            String[] fileStrArr = listFiles(tempDirName);
            String pwd = getParam(strings[5]);
            InputStream is = null;
            FreedomSMIMEFullCert cert = null;

            try {
                if(fileStrArr.length == 1) {
                    String fileId = fileStrArr[0];
                    is = appContext.getFileStore().openStream(user, tempDirName + '/' + fileId);
                    String certName = strings[28];

                    try {
                        cert = new FreedomSMIMEFullCert(is, pwd);
                    } catch (Exception ex) {
                        throw new FreedomException(strings[26], ex);
                    }

                    cert.setName(certName);
                    CaCertServlet.certService.importDomainCert(this.userKey, cert);
                }
            } finally {
                StreamUtils.closeQuietly(is);
                appContext.getFileStore().releaseDir(user, tempDirName, true);
            }

            this.addMessage(strings[27]);
            this.finishWithCert(cert);
        }

        private void issueDomainCert() throws Exception {
            String ibid = getParam(strings[2]);
            FreedomSMIMEFullCert cert = certService.createDomainCert(this.userKey, ibid);
            this.finishWithCert(cert);
        }

        private void deleteDomainCACert() throws Exception {
            FreedomSMIMEFullCert cert = certService.getDomainCACert(this.userKey);
            CaCertServlet.fullCertService.deleteFullCert(this.userKey, cert.getID());
            appContext.restartServices();
            this.addMessage(strings[11]);
            this.finishWithCert((FreedomSMIMEFullCert)null);
        }

        private void showCACert() throws Exception {
            this.finishWithCert(certService.getDomainCACert(this.userKey));
        }

        private void finishWithCert(FreedomSMIMEFullCert cert) throws Exception {
            if(cert != null) {
                this.request.setAttribute(strings[9], cert);
            }

            this.renderView(strings[10]);
        }

        private void showCACertInfo() throws Exception {
            this.ensureCACert();
            this.renderView(strings[8]);
        }

        private void ensureCACert() throws Exception {
            FreedomSMIMEFullCert cert = certService.getDomainCACert(this.userKey);
            if(cert == null) {
                throw new FreedomObjectNotFoundException();
            } else {
                this.request.setAttribute(strings[9], cert);
            }
        }

        private void showIssueForm() throws Exception {
            this.renderView(strings[7]);
        }

        private void showImportForm() throws Exception {
            this.renderView(strings[1]);
        }

        private void exportPfx() throws Exception {
            String pwd = getParam(strings[5]);
            FreedomSMIMEFullCert cert = certService.getDomainCACert(this.userKey);
            String fileName = strings[6] + System.currentTimeMillis();
            UserAccount user = getUserMgr();
            OutputStream os = appContext.getFileStore().openOutput(user, fileName);
            cert.exportPFX(os, pwd);
            os.close();
            String tmpFileName = FileUtils.replaceChars(cert.getIssuedToName(), '_') + strings[4];
            this.sendFile(strings[3], fileName, tmpFileName);
        }

        private void exportCert() throws Exception {
            FreedomSMIMEFullCert cert = certService.getDomainCACert(this.userKey);
            String format = getParam(strings[25], strings[24]);
            String fileName = strings[6] + System.currentTimeMillis();
            UserAccount user = getUserMgr();
            OutputStream os = appContext.getFileStore().openOutput(user, fileName);
            if(format.equals(strings[24])) {
                cert.exportCER(os);
                if(debugFlag != 0) {
                    cert.exportPKCS7(os);
                }
            } else {
                cert.exportPKCS7(os);
            }

            os.close();
            String tmpFileName = FileUtils.replaceChars(cert.getIssuedToName(), '_') + "" + format;
            this.sendFile(strings[3], fileName, tmpFileName);
        }

        private void recreateAllCerts() throws Exception {
            CaCertServlet.fullCertService.scheduleRecreateAllUserFullCerts(this.userKey);
            this.addMessage(strings[0]);
            this.showCACert();
        }

        @Override
        protected void dispatch(String pCmd) throws Exception {
            int debugFlag = HandlerServlet.debugFlag;
            this.userKey = this.getUserKey();
            this.request.setAttribute(strings[16], strings[23]);
            if(pCmd.equals(strings[19])) {
                this.showCACert();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[22])) {
                this.deleteDomainCACert();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[21])) {
                this.issueDomainCert();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[18])) {
                this.importCertFile();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[12])) {
                this.showIssueForm();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[13])) {
                this.showImportForm();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[14])) {
                this.showCACertInfo();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[17])) {
                this.exportPfx();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[15])) {
                this.exportCert();
                if(debugFlag == 0) {
                    return;
                }
            }

            if(pCmd.equals(strings[20])) {
                this.recreateAllCerts();
                if(debugFlag == 0) {
                    return;
                }
            }

            throw new LocalizedException(1, pCmd);
        }

        // First step of unmasking an obfuscated string literal; decodeChars finishes it.
        private static char[] encodeChars(String pStr) {
            char[] arr = pStr.toCharArray();
            if(arr.length < 2) arr[0] ^= '\u0001';
            return arr;
        }

        // XORs each character with a repeating five-value key.
        private static String decodeChars(char[] pChars) {
            for(int i = 0, len = pChars.length; i < len; ++i) {
                int symbol;
                switch(i % 5) {
                    case 0:
                        symbol = 44;
                        break;
                    case 1:
                        symbol = 30;
                        break;
                    case 2:
                        symbol = 64;
                        break;
                    case 3:
                        symbol = 12;
                        break;
                    default:
                        symbol = 1;
                }
                pChars[i] ^= symbol;
            }
            return new String(pChars).intern();
        }
    }

    static  {
        caCertKeyName = decryptString(decodeString(""));
        caCertAttribute = decryptString(decodeString(""));
        exportFileSuffix = decryptString(decodeString(""));
        cerFileName = decryptString(decodeString(""));
        caCertFileName = decryptString(decodeString(""));
        domainCertPath = decryptString(decodeString(""));
        uploadDirPrefix = decryptString(decodeString(""));
        fullCertService = FullCertService.instance;
        certService = CertService.instance;
    }
}
