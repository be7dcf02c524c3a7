package beldetia.jchem.cartridge.rmi.impl.scanresult;

import beldetia.jchem.cartridge.JChemCartModule;
import beldetia.jchem.cartridge.tunnel.UserDefFuncInfo;
import beldetia.util.hitfinder.HitFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure is a hit when the value of the user defined function of the
 * scan, called with the structure and the scan's parameters, satisfies the
 * scan's predicate.
 */
public class UserDefFuncHitFinder implements HitFinder<String> {

    private final UserDefFuncInfo info;
    private final JChemCartModule module;
    private final String[] params;

    public UserDefFuncHitFinder(UserDefFuncInfo info)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        this.info = info;
        this.module = (JChemCartModule) Class.forName(info.getUserDefClassName()).newInstance();
        this.params = split(info.getParameters(), info.getParamDelimiter());
    }

    private static String[] split(String params, String delimiter) {
        List<String> l = new ArrayList<String>();
        if (params != null) {
            if (delimiter == null || delimiter.length() == 0) {
                l.add(params);
            } else {
                int idx = params.indexOf(delimiter);
                while (idx > -1) {
                    l.add(params.substring(0, idx));
                    params = params.substring(idx + delimiter.length());
                    idx = params.indexOf(delimiter);
                }
                l.add(params);
            }
        }
        return l.toArray(new String[l.size()]);
    }

    @Override
    public boolean isHit(String structure) throws Exception {
        String[] args = new String[params.length + 1];
        args[0] = structure;
        System.arraycopy(params, 0, args, 1, params.length);
        Object value = module.doFunc(args);
        return TableScanBaseImpl.satisfies(info.getPredicateInfo(), value == null ? null : value.toString());
    }
}
