/*
 * Holds mail delivery settings read from properties at injection: whether documents are named by
 * their display name, whether attachments are zipped, with which password and encryption method,
 * and whether TANs are sent by mail. Only getters are exposed.
 */
package de.is2.sign.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class InSignMailConfigImmutable {

    @Value("${mail.usedocumentdisplayname}")
    private boolean useDisplayName;

    @Value("${mail.zip}")
    private boolean zipattachments;

    @Value("${mail.zip.password}")
    private String zippassword;

    @Value("${mail.zip.encryptmethod}")
    private String zipencmethod;

    @Value("${tan.sendbymail}")
    private boolean sendtanmail;

    public boolean isUseDisplayName() {

        return useDisplayName;
    }

    public boolean isZipattachments()
    {
        return zipattachments;
    }

    public String getZippassword()
    {
        return zippassword;
    }

    public String getZipencmethod()
    {
        return zipencmethod;
    }

    public boolean isSendtanmail()
    {
        return sendtanmail;
    }


}
