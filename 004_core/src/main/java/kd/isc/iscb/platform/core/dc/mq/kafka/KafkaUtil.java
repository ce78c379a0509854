/*
 * Adds SASL authentication settings to a Kafka client configuration map, using the connector
 * record's user, password and protocol fields. The admin client, producers and consumers all call
 * it with the same record, so every client of one connector authenticates alike. The mechanism
 * name alone selects the JAAS login module, and any name outside the five supported ones raises
 * IscBizException.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import com.sun.security.auth.module.Krb5LoginModule;

import java.util.Map;

import javax.security.auth.spi.LoginModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;

public class KafkaUtil {

    private static final String SASL_P = "password";

    public static void checkSaslJaas(Map<String, Object> configs, DynamicObject cfg) {
        String username = D.s(cfg.get("user"));
        String password = D.s(cfg.get("password"));
        // Without a user name the map is left untouched and the client connects without SASL.
        if (StringUtils.isEmpty(username)) {
            return;
        }

        String mechanismProtocol = D.s(cfg.get("mechanism_protocol"));
        // An empty password also skips SASL, except for OAUTHBEARER, which uses only the user
        // name.
        if (StringUtils.isEmpty(password) && !"OAUTHBEARER".equals(mechanismProtocol)) {
            return;
        }

        String securityProtocol = D.s(cfg.get("security_protocol"));
        if (StringUtils.isEmpty(securityProtocol)) {
            securityProtocol = "SASL_PLAINTEXT";
        }

        // Example: user "u", password "p" and both protocol fields empty give security.protocol
        // SASL_PLAINTEXT, sasl.mechanism PLAIN and a PlainLoginModule JAAS line with those
        // credentials.
        if (StringUtils.isEmpty(mechanismProtocol)) {
            mechanismProtocol = "PLAIN";
        }

        configs.put("security.protocol", securityProtocol);
        configs.put("sasl.mechanism", mechanismProtocol);

        setConfig(configs, cfg, username, password, mechanismProtocol);


    }

    private static void setConfig(Map<String, Object> configs, DynamicObject cfg, String username, String password, String mechanismProtocol) {
        switch (mechanismProtocol) {
            case "PLAIN" :
                setSaslJaasConfig(configs, PlainLoginModule.class, username, password);
                break;
            case "SCRAM-SHA-256":
            case "SCRAM-SHA-512":
                setSaslJaasConfig(configs, ScramLoginModule.class, username, password);
                break;
            case "OAUTHBEARER" :
                // Unsecured OAuth login: the user name becomes the token's sub claim, and the
                // password is not used.
                configs.put("sasl.jaas.config", OAuthBearerLoginModule.class.getName() + " required  unsecuredLoginStringClaim_sub=\"" + username + "\";");
                break;
            case "GSSAPI":
                // For GSSAPI the password field holds the keytab path and the user field the
                // Kerberos principal; the broker's Kerberos service name is kafka.
                configs.put("sasl.kerberos.service.name", "kafka");
                configs.put("sasl.jaas.config", Krb5LoginModule.class.getName() + " required useKeyTab=true storeKey=true useTicketCache=true keyTab=\"" + password + "\"  principal=\"" + username + "\";");
                break;
            default:
                throw new IscBizException("不支持的协议机制：" + mechanismProtocol);
        }
    }

    private static void setSaslJaasConfig(Map<String, Object> configs, Class<? extends LoginModule> securityClass, String username, String password) {
        // Produces the module class name followed by required username="u" password="p"; which is
        // the JAAS syntax Kafka reads from sasl.jaas.config.
        configs.put("sasl.jaas.config", securityClass.getName() + " required username=" + "\"" + username + "\" "+ SASL_P +"=\"" + password + "\";");
    }

}
