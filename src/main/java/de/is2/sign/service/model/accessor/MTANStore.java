package de.is2.sign.service.model.accessor;

import de.is2.sign.service.model.mtan.MTAN;
import de.is2.sign.service.model.mtan.MTANGenerator;
import de.is2.sign.service.model.mtan.MtanExpiredException;
import de.is2.sign.service.model.mtan.MtanNotFoundException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton store of issued MTANs keyed by normalized code; the map is shared by all callers.
 */
@Component
@Scope("singleton")
@Qualifier("mtanStore")
public class MTANStore {

  private Map<String, MTAN> mtans = new ConcurrentHashMap<String, MTAN>();

  @Value("${mtan.lifetime}")
  private int mtanLifetime = 480;

  @Autowired
  @Qualifier("MTANGenerator")
  private MTANGenerator mtanGenerator;

  /**
   * Queries for a MTAN in the repository and checks, whether it's valid.
   * 
   * @param code
   * @throws MtanNotFoundException
   * @throws MtanExpiredException
   */
  public MTAN getMTAN(String code) throws MtanNotFoundException, MtanExpiredException {
    code = normalize(code);
    // The key is normalized, so lookups ignore letter case and surrounding whitespace.
    MTAN mtanInfo = mtans.get(code);

    if (mtanInfo != null) {
      // a used MTAN is removed. so if we still have it, it's not yet used
      // the time has expired where we accept the code sent
      if (!isExpired(mtanInfo)) {
        // Updates the Date object held by the stored MTAN in place, so the map entry records the
        // access time.
        mtanInfo.getDateUsed().setTime(getTimestamp());
        return mtanInfo;
      } else {
        throw new MtanExpiredException();
      }
    }

    throw new MtanNotFoundException();
  }

  public MTAN useMTAN(String code) throws MtanNotFoundException, MtanExpiredException {
    // we call getMTAN first to make sure we throw the right exceptions if the MTAN is
    // invalid
    getMTAN(code);
    // getMTAN throws for missing or expired codes, so only valid codes get removed here. Expired
    // codes stay in the map.
    MTAN removed = removeMTAN(code);
    if (removed == null) {
      throw new MtanNotFoundException();
    }
    return removed;
  }

  private boolean isExpired(MTAN mtanInfo) {
    // Strictly greater: a code is still accepted at exactly validUntil.
    return getTimestamp() > mtanInfo.getValidUntil();
  }

  public MTAN createAndStoreUniqueMTAN(String sessionId, String fieldid, String docID,
      Date mtanDateSent, String recipient) {
    String code = null;
    // Generate again until the normalized code is not already stored.
    do {
      code = mtanGenerator.createMTAN();
    } while (contains(code));
    // ok, we have a new code ...
    // mtan lifetime config value is in seconds
    long validUntil = mtanLifetime * 1000 + mtanDateSent.getTime();
    MTAN mtan =
        new MTAN(code, fieldid, sessionId, docID, validUntil, mtanDateSent, new Date(0), recipient);
    put(code, mtan);
    return mtan;
  }

  private MTAN put(String code, MTAN mtan) {
    code = normalize(code);
    return mtans.put(code, mtan);
  }

  private boolean contains(String code) {
    code = normalize(code);
    return mtans.containsKey(code);
  }

  public MTAN removeMTAN(String code) {
    code = normalize(code);
    MTAN mtanInfo = mtans.remove(code);
    return mtanInfo;
  }

  /**
   * Upper-case, then trim. A null code throws NullPointerException.
   */
  private String normalize(String code) {
    String normalizedCode = code;
    normalizedCode = normalizedCode.toUpperCase();
    normalizedCode = normalizedCode.trim();
    return normalizedCode;
  }

  private long getTimestamp() {
    return new Date().getTime();
  }

  public int getMtanLifetime() {
    return mtanLifetime;
  }

}
