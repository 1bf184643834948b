/*
 * A Spring configuration used by the context that booting builds. It loads SETTING_FILE as a
 * property source and defines the message source plus the SPI and API beans fetched by name.
 */
package com.fenriria.booster;

import com.fenriria.plugin.APIService;
import com.fenriria.plugin.SPIService;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
@PropertySource(value="file:${SETTING_FILE}")
public class PluginActivator {

	@Bean
	public MessageSource messageSource() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Cached message bundles are reloaded at most every 600 seconds.
		messageSource.setCacheSeconds(600); // in seconds
		messageSource.setFallbackToSystemLocale(false);
		messageSource.setBasename("/WEB-INF/messages/messages/");
		return messageSource;
	}

	@Bean
	public SPIService spiService() {
		return new SPIService();
	}

	@Bean
	public APIService apiService() {
		return new APIService();
	}

	/**
	 * Declared static so the placeholder configurer is created before ${...} values in other beans
	 * are resolved.
	 */
	@Bean
	  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
	    return new PropertySourcesPlaceholderConfigurer();
	  }

}
