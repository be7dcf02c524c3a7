package beldetia.jchem.cartridge.tunnel;

import beldetia.jchem.cartridge.tunnel.codec.ValueObject;

/**
 * Ancestor class for JChemCartridgeImpl service request-specific data objects
 * that extend this class are expected to be serialized with jcCodec
 */
public class RequestData implements ValueObject
{
    /**
     * Every request subclass carries its caller's credentials in this field.
     */
    public SessionInfo userInfo;
}
