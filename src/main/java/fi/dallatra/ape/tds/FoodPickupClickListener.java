/*
 * Marks food pickup for the owning activity's reservation when clicked. Each route point of type 1
 * whose state is not "3" is set to picked up. It gets a brief, state "3", a start time, the trip
 * distance, the clicked group's actual time and the current location. It is then reported through
 * the Comm entry chosen by the reservation's apecomm, stored in the local database and written to
 * the reservation file. After that pass, the activity's school state for the clicked group decides
 * whether the next route point is opened.
 */
package fi.dallatra.ape.tds;

import android.view.View;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;

import java.util.Date;

class FoodPickupClickListener implements View.OnClickListener {

    final CustomerListActivity.CustomerListAdapter customerListAdapter;
    final RoutePoint groupPositionRoutepoint;
    final int groupPosition;

    /**
     * The adapter gives access to the activity and its reservation. rp supplies the actual time
     * copied onto each picked-up point, and group_position is passed to the school-state check.
     */
    FoodPickupClickListener(CustomerListActivity.CustomerListAdapter adapter, RoutePoint rp, int group_position) {
        this.customerListAdapter = adapter;
        this.groupPositionRoutepoint = rp;
        this.groupPosition = group_position;
    }

    @Override
    public void onClick(View v) {
        // The school-state check after the loop runs once per click, so the next route point is
        // opened once.
        for (int f = 0; f < customerListAdapter.activity.reservation.routePoints.size(); f++) {
            RoutePoint foodRP = customerListAdapter.activity.reservation.routePoints.get(f);
            // Points already in state "3" are skipped, so a repeated click updates nothing. It
            // still runs the school-state check below.
            if (foodRP.routePointType == 1 && !foodRP.state.equals("3")) {
                customerListAdapter.activity.log.debug("{ " + foodRP.id + " " + foodRP.state + " } " + "Ruoka noudettu");
                // The dialog is created before the point's fields change, so it receives the point
                // in its earlier state.
                customerListAdapter.activity.createSuperInfoDialog(foodRP);

                foodRP.actualBrief = "Noudettu";

                customerListAdapter.activity.log.debug("ruoka1 rp state: " + foodRP.state);
                foodRP.state = "3"; // Noudettu
                customerListAdapter.activity.log.debug("ruoka2 rp state: " + foodRP.state);
                foodRP.actualStartTime = customerListAdapter.activity.origFormat.format(new Date());
                // startKms records the FeeCounter trip distance at the moment of pickup.
                foodRP.startKms = customerListAdapter.activity.feeCounter.getTripDistance();
                foodRP.setActualTime(groupPositionRoutepoint.getActualTime());
                foodRP.actualLat = String.valueOf(ApeLocationService.getLatitude());
                foodRP.actualLon = String.valueOf(ApeLocationService.getLongitude());

                AppGlobals.Comm.get(customerListAdapter.activity.reservation.apecomm).sendRoutePointStateInfoStart(
                        foodRP.id, foodRP.state, foodRP.actualLat, foodRP.actualLon, foodRP.getActualTime(),
                        foodRP.actualStartTime, foodRP.actualBrief, String.valueOf(foodRP.startKms)
                );
                // Index f selects this route point within the reservation for the database update.
                // The file is written once per updated point.
                AppGlobals.Database.updateLocalDB(customerListAdapter.activity.reservation, f);
                AppGlobals.AFS.writeReservationToFile(customerListAdapter.activity, customerListAdapter.activity.reservation);
            }
        }

        String schoolState = customerListAdapter.activity.checkSchoolState(groupPosition);
        // "1" and "-1" lead to the same call, and any other value opens nothing.
        if (schoolState.equals("1")) {
            customerListAdapter.activity.openNextRoutepoint(groupPosition, 2000);
        } else if (schoolState.equals("-1")) {
            customerListAdapter.activity.openNextRoutepoint(groupPosition, 2000);
        }
    }
}
