/*
 * Spring configuration that publishes the SMS sender and the RestTemplate used for gateway calls.
 * The smsSender bean is the injected SmsOverHttpGateway itself. The smsRestTemplate bean, which
 * the connector receives by name, routes requests through a proxy built from the sms.proxy
 * properties unless the proxy type is DIRECT.
 */
package de.is2.sign.sms;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SmsConfiguration {

    @Value("${sms.proxy.host}")
    private String proxyHost;
    @Value("${sms.proxy.port}")
    private int proxyPort;
    /**
     * The property must name a Proxy.Type constant: DIRECT, HTTP or SOCKS.
     */
    @Value("${sms.proxy.type}")
    private Proxy.Type proxyType;

    @Autowired
    private SmsOverHttpGateway smsSenderRest;

    //-------------------------------------------------------------------------------------
    @Bean(name = "smsSender")
    public ISMSSender smsSender() {
        // Returns the injected instance, so this bean and the SmsOverHttpGateway bean are the same
        // object.
        return getSmsSenderRest();
    }

    //-------------------------------------------------------------------------------------
    @Bean(name = "smsRestTemplate")
    public RestTemplate smsRestTemplate() {
        if (useProxyRestTemplate()) {
            return createProxyRestTemplate();
        } else {
            return normalRestTemplate();
        }
    }

    //-------------------------------------------------------------------------------------
    protected boolean useProxyRestTemplate() {
        // Both HTTP and SOCKS select the proxy-backed template; only DIRECT uses a plain one.
        return getProxyType() != Proxy.Type.DIRECT;
    }

    //-------------------------------------------------------------------------------------
    protected RestTemplate normalRestTemplate() {
        return new RestTemplate();
    }

    //-------------------------------------------------------------------------------------
    protected RestTemplate createProxyRestTemplate() {
        // The port must lie between 0 and 65535, or InetSocketAddress throws
        // IllegalArgumentException.
        InetSocketAddress address = new InetSocketAddress(getProxyHost(), getProxyPort());
        Proxy proxy = new Proxy(getProxyType(), address);
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setProxy(proxy);
        return new RestTemplate(factory);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public Proxy.Type getProxyType() {
        return proxyType;
    }

    public SmsOverHttpGateway getSmsSenderRest() {
        return smsSenderRest;
    }

}
