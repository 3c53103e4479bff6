/*
 * Spring singleton bean that builds Products by id, returning a new instance on every call with no
 * caching.
 */
package de.is2.sign.service.model.factory;

import de.is2.sign.service.model.Product;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class ProductFactory {
	
	public Product createProduct(String productid){
		Product retProduct = new Product(productid);
		return retProduct;
	}
}
