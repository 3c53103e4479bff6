/*
 * Orders signature ids by the ascending posindex of their SignatureConfig. Each config is looked
 * up in a map built once in the constructor, where a later config with a duplicate id replaces an
 * earlier one.
 */
package de.is2.sign.service.model.accessor;

import de.is2.sign.model.signature.SignatureConfig;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public class SignatureConfigComparator implements Comparator<String>
{
	protected final HashMap<String,SignatureConfig> data=new HashMap<String,SignatureConfig>();
	
    public SignatureConfigComparator(Collection<SignatureConfig> pdata) { 
    	for (SignatureConfig cfg: pdata) {
    		data.put(cfg.getId(),cfg);
    	}
    }

	//Comparator sortiert die Unterschriften aufgrund vom Position Index aufsteigend 
	@Override
	public int compare(String o1, String o2) {
		return data.get(o1).getPosindex()-data.get(o2).getPosindex();
	}		
}
