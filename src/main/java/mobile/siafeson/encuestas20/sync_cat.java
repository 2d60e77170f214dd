package mobile.siafeson.encuestas20;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Map;

/**
 * Tab 7 fragment: refills every catalog table declared in DBCreation from the server.
 */
public class sync_cat extends Fragment {

    View rootView;
    FuncionesGenerales func;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sync_cat, container, false);
        func = new FuncionesGenerales(getActivity());
        Constants.MAP_FR.put(Constants.tab_sync, this);
        Constants.tab_active = Constants.tab_sync;

        Button btnSincronizar = rootView.findViewById(R.id.btnSincronizar);
        btnSincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnSincronizar(view);
            }
        });
        return rootView;
    }

    /**
     * Each table alerts whether it was updated. The survey tables hold the phone's own records
     * and are not catalogs; a name without a declaration has no table to fill.
     */
    public void fnSincronizar(View v) {
        DBCreation dbCreation = new DBCreation();
        Map<String, String> declarations = dbCreation.getDeclarations();
        for (String tabla : dbCreation.getTables()) {
            if (declarations.containsKey(tabla) && !tabla.equals(Constants.table1) && !tabla.equals(Constants.table2))
                func.updateTable(tabla);
        }
    }
}
