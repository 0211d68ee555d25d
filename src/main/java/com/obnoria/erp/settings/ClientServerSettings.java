/*
 * Connection settings kept as strings and edited through annotated fields in the generated
 * settings dialog: local and remote server address, port, timeout, documents per pack and block
 * size. The four numeric fields carry a digits-only validator. fillWithData copies every field
 * from another instance, and a null source falls back to fixed defaults.
 */
package com.obnoria.erp.settings;

import com.obnoria.erp.annotations.FieldValidator;
import com.obnoria.erp.annotations.UIHint;
import com.obnoria.erp.liteerp.R;

import java.io.Serializable;

@Deprecated
public class ClientServerSettings extends DynamicSettings implements Serializable {
    /**
     * Kept fixed so that serialized stored instances can still be read back into this class.
     */
    private static final long serialVersionUID = 3L;

    /**
     * The pattern ^\d+$ accepts only a non-empty run of digits: "512" passes, while "", "-1" and
     * "5.0" fail. This holds for each numeric field here.
     */
    @FieldValidator(errorMessage = "block_size_value_is_invalid",
            fieldValidator = "RegularSirExpressionValidator",
            validatorParam = "^\\d+$"
    )
    @UIHint(caption = "block_size_label",
            hintView = "Text_Edit",
            hintId = 6)
    public String chunkSize;

    @FieldValidator(errorMessage = "document_in_pack_value_is_invalid",
            fieldValidator = "RegularSirExpressionValidator",
            validatorParam = "^\\d+$"
    )
    @UIHint(caption = "document_in_pack_label",
            hintView = "Text_Edit",
            hintId = 5)
    public String itemsInPackage;

    @FieldValidator(errorMessage = "timeout_value_is_invalid",
            fieldValidator = "RegularSirExpressionValidator",
            validatorParam = "^\\d+$"
    )
    @UIHint(caption = "timeout_label",
            hintView = "Text_Edit",
            hintId = 4)
    public String timeOut;

    @FieldValidator(errorMessage = "port_value_is_invalid",
            fieldValidator = "RegularSirExpressionValidator",
            validatorParam = "^\\d+$"
    )
    @UIHint(caption = "port_label",
            hintView = "Text_Edit",
            hintId = 3)
    public String userPort;

    /**
     * The address fields have no validator, so any text is accepted.
     */
    @UIHint(caption = "address_remote_label",
            hintView = "Text_Edit",
            hintId = 2)
    public String remoteServerIp;

    @UIHint(caption = "address_local_label",
            hintView = "Text_Edit",
            hintId = 1)
    public String localServerIp;


    @Override
    public Class<?> getSettingsClass() {
        return ClientServerSettings.class;
    }

    @Override
    public int getSettingsTitle() {
        return R.string.client_server_settings_title;
    }

    @Override
    public void fillWithData(Settings settngs) {
        if (settngs == null) {
            fillDefaultData();
            return;
        }
        ClientServerSettings settings = (ClientServerSettings) settngs;

        localServerIp = settings.localServerIp;
        remoteServerIp = settings.remoteServerIp;

        userPort = settings.userPort;

        timeOut = settings.timeOut;

        itemsInPackage = settings.itemsInPackage;

        chunkSize = settings.chunkSize;

    }

    @Override
    protected void fillDefaultData() {
        localServerIp = "192.168.0.1";
        remoteServerIp = "10.0.0.1";

        userPort = "8888";

        timeOut = "60";

        itemsInPackage = "5";

        chunkSize = "512";

    }
}
