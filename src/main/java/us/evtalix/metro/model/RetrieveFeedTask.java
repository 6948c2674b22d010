package us.evtalix.metro.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.controllers.helpers.ArrivalAdapter;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * An asynchronous task that downloads the {@link Arrival Arrival} list for a
 * {@link Stop stop} and populates a {@link ListView ListView}. Once the task
 * has finished, the {@link #onPostExecute(List) onPostExecute} method will
 * create a new {@link ArrivalAdapter ArrivalAdapter} and pass it the arrivals
 * downloaded in <code>doInBackground</code> and the stop.
 * 
 */
public class RetrieveFeedTask extends AsyncTask<Void, Void, List<Arrival>> {
	Stop stop = null;
	ListView listView = null;
	/**
	 * Released in onPostExecute so the finished task holds no reference to the calling Activity.
	 */
	Context context = null;

	/**
	 * Creates a new RetrieveFeedTask task.
	 * 
	 * @param stopArg
	 *            the Stop this task is associated with
	 * @param listViewArg
	 *            the ListView the adapter created in
	 *            <code>AsyncTask.onPostExecute(List)</code> is set on
	 * @param contextArg
	 *            the Context or Activity that called this AsyncTask
	 */
	public RetrieveFeedTask(Stop stopArg, ListView listViewArg, Context contextArg) {
		stop = stopArg;
		listView = listViewArg;
		context = contextArg;
	}

	/**
	 * Creates a document builder factory that does not resolve external entities.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off external entities keeps a downloaded document from making the parser read
		// other resources; parsers that reject these features fall back to defaults.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		return factory;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected List<Arrival> doInBackground(Void... tasks) {
		List<Arrival> arrivals = new ArrayList<Arrival>();
		Document document = null;
		try {
			// The stop code is appended to the resource string with no separator, so the resource
			// must end exactly where the code belongs.
			InputStream stream = new URL(context.getResources().getString(R.string.arrivals) + stop.getCode())
					.openStream();
			document = newDocumentBuilderFactory()
					.newDocumentBuilder().parse(stream);
			stream.close();
		} catch (ParserConfigurationException exceptionParserConfiguration) {
			throw new Error("Could not parse data");
		} catch (MalformedURLException exceptionMalformedURL) {
			throw new Error("Malformed URL");
		} catch (IOException exceptionIO) {
			// A network failure yields an empty list, which onPostExecute shows as the no-arrivals
			// message, while parse failures throw Error instead.
			Log.d("IOException", String.valueOf(exceptionIO.getMessage()));
			return arrivals;
		}
		 catch (SAXException exceptionSAX) {
				throw new Error("SAX Exception");
		}
		NodeList nodes = document.getElementsByTagName("Trip");
		// One connection loads every trip of the feed, and is closed once they are loaded.
		SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap attributes = node.getAttributes();
			// TripID and ETA must be present and integer; a missing or malformed attribute ends
			// the task with an exception.
			int tripId = Integer.parseInt(attributes.getNamedItem("TripID")
					.getTextContent());
			int eta = Integer.parseInt(attributes.getNamedItem("ETA")
					.getTextContent());
			// RP takes precedence over RP0, and with neither present the value stays 0.
			float rp = 0;
			if (attributes.getNamedItem("RP") != null) {
				rp = Float.parseFloat(attributes.getNamedItem("RP")
						.getTextContent());
			} else if (attributes.getNamedItem("RP0") != null) {
				rp = Float.parseFloat(attributes.getNamedItem("RP0")
						.getTextContent());
			}
			// Each trip is loaded from the local database by TripID, so feed trips must already
			// exist there.
			Trip trip = TripBuilder.getInstance(database).load(tripId);
			arrivals.add(new Arrival(trip, eta, rp));
		}
		database.close();
		// order the arrivals by their estimated time of arrival
		Collections.sort(arrivals, new Comparator<Arrival>(){
			@Override
			public int compare(Arrival a, Arrival b){
				return a.eta.compareTo(b.eta);
			}
		});
		return arrivals;
	}

	/**
	 * Sets an ArrivalAdapter holding the downloaded Arrival objects and the
	 * {@link Stop Stop} on the list view, or a single message when no arrivals
	 * are due. Invoked on the UI thread after the background computation
	 * finishes.
	 * 
	 * @param arrivals
	 *            the ordered collection of arrivals downloaded in
	 *            {@link #doInBackground doInBackground}
	 * @see Arrival
	 * @see Stop
	 * @see ArrivalAdapter
	 * @see ArrayAdapter
	 */
	@Override
	protected void onPostExecute(List<Arrival> arrivals) {
		// An empty result gets a one-row message adapter, so the list is never left blank.
		if (arrivals.size() > 0) {
			listView.setAdapter(new ArrivalAdapter(context, arrivals, stop));
		} else {
			listView.setAdapter(new ArrayAdapter(context,
                    android.R.layout.simple_list_item_1, new String[]{"No arrivals due at this stop in the next 30 mins"}));
		}
		context = null;
	}
}
