/*
 * Robolectric tests of BidTableLayout's unit headers. Each case builds a TxPayload from a few
 * sales, inflates the project-info layout in a themed activity, passes the payload to the grid's
 * setData and reads the first row of its table. The header text is compared as one string, so the
 * test checks both which units appear and the order they appear in.
 */
package com.bririlia.realprice.tx;

import static com.bririlia.realprice.TestSupport.visibleText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;

import com.bririlia.realprice.R;
import com.bririlia.realprice.TestSupport;
import com.bririlia.realprice.api.ProjectData;
import com.bririlia.realprice.api.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class BidTableLayoutTest {

    /**
     * Only address, floor, presale flag and pb vary between sales. District, building type, price
     * and area are fixed, so they cannot split units or change their order.
     */
    private static Transaction sale(String addr, String fl, int presale, String pb) {
        Transaction tx = new Transaction();
        tx.addr = addr;
        tx.vl = "中正區";
        tx.fl = fl;
        tx.bt = "住宅大樓(11層含以上有電梯)";
        tx.presale = presale;
        tx.pb = pb;
        tx.p = 10_000_000;
        tx.ba = 100;
        return tx;
    }

    /** The unit headers, one a line, of the grid drawn for these sales. */
    private static String units(ProjectData.Project project, Transaction... txs) {
        TxPayload payload = new TxPayload();
        payload.project = project;
        // addrArr takes just the first sale's address. The parking price map is empty rather than
        // null.
        payload.addrArr = new String[]{txs[0].addr};
        payload.parkingSlotUnitPrices = new HashMap<>();
        ArrayList<Transaction> list = new ArrayList<>();
        for (Transaction tx : txs) {
            list.add(tx);
        }
        payload.txGroup = new Transaction.TxGroup(list);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before inflating, so views inflated with this context resolve the app's
        // theme attributes.
        host.setTheme(R.style.AppTheme);
        View view = LayoutInflater.from(host).inflate(R.layout.fragment_project_info, null);
        BidTableLayout grid = view.findViewById(R.id.bid_table);
        grid.setData(payload);
        host.setContentView(view);
        TestSupport.waitUntil(() -> true);
        // Child 0 of the table is the header row. Each newline becomes '|', so every header line,
        // including the last, ends with '|'.
        return visibleText(((TableLayout) grid.findViewById(R.id.table)).getChildAt(0)).replace('\n', '|');
    }

    @Test
    public void addressUnitsDropVillageAndNeighbourhoodAndBreakPerRoadPart() {
        String c = "台北市中正區";
        // The village 幸福里 and neighbourhood 5鄰 are gone, and 1-1號 shows as 1之1號. The
        // seven-character road is split into 重慶南北西 and 東路, and the address with no number becomes
        // 未知戶別. The expected order differs from the input order, so the grid orders the units
        // itself.
        assertEquals("博愛路|7號|和平街|3巷|2弄|1之1號|和平路|一段|10號|未知戶別|重慶南北西|東路|7號|",
                units(null,
                        sale(c + "幸福里5鄰和平路一段10號", "三層", 0, ""),
                        sale(c + "幸福里和平街3巷2弄1-1號", "四層", 0, ""),
                        // a line over five characters is cut into pieces of five
                        sale(c + "重慶南北西東路7號", "五層", 0, ""),
                        sale(c + "博愛路7號", "六層", 0, ""),
                        // a unit whose key ends with an existing one joins it
                        sale(c + "南昌段博愛路7號", "八層", 0, ""),
                        sale(c + "無門牌之地", "七層", 0, "")));
    }

    @Test
    public void presaleUnitsComeFromTheParkingBlock() {
        // Flagging the project as presale makes the grid take units from each sale's pb instead of
        // from its address.
        ProjectData.Project presale = new ProjectData.Project();
        presale.presale = true;
        // every pb names its own floor after 棟: the unit is what precedes 棟
        assertEquals("A|B|", units(presale, sale("x", "十二層", 1, "A棟12號"), sale("x", "三層", 1, "B棟03號")));
        // otherwise floor suffixes are dropped in turn
        assertEquals("B1|C棟||D|", units(presale, sale("x", "十二層", 1, "B1-12F"), sale("x", "三層", 1, "C棟F3"),
                sale("x", "五層", 1, "D棟5樓號")));
    }
}
