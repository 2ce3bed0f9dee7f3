/*
 * Holds the OS and MPI versions and the config files in insertion order, and registers the upgrade
 * routes on the host. Images come from chained MD5 blocks, so the same kind and version always
 * give the same bytes. The cfg route returns only files whose MiuraReader.version differs from the
 * entry in filesMap. cfgVersion is the version of all file versions joined together.
 */
package stubs;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The payment-host stand-in's reader update service: the OS and MPI releases and configuration
 * files it holds for Miura readers. An OS or MPI release is an image named ...-V{version} and an
 * instruction file that names the image for the reader to install at its next reboot; a
 * configuration file's version is the start of its MD5 sum, as the reader reports it.
 */
class ReaderUpdates {

	String osVersion = "7-13";
	String mpiVersion = "1-41";
	final Map<String, byte[]> configFiles = new LinkedHashMap<String, byte[]>();

	ReaderUpdates(PaymentHost host) {
		configFiles.put("contact.cfg", "contact\naid=A0000000031010\ntac=DC4000A800\nrelease=2\n".getBytes());
		configFiles.put("MPI-Dynamic.cfg", "dynamic\nfloor=0\nlanguage=en\nrelease=2\n".getBytes());
		host.route("/MiuraUpgrade/miuraVersion", request -> {
			host.checkSession(request);
			ObjectNode reply = host.mapper.createObjectNode();
			reply.put("miuraOSVersion", osVersion);
			reply.put("miuraMPIVersion", mpiVersion);
			reply.put("miuraCFGVersion", cfgVersion());
			reply.put("miuraOSSize", image("OS", osVersion).length / 1024f);
			reply.put("miuraMPISize", image("MPI", mpiVersion).length / 1024f);
			reply.put("osreleaseInfo", "OS " + osVersion);
			reply.put("mpireleaseInfo", "MPI " + mpiVersion);
			reply.put("cfgreleaseInfo", "Configuration " + cfgVersion());
			reply.put("model", "M010");
			return reply;
		});
		host.route("/MiuraUpgrade/os", request -> release(host, request, "OS", osVersion));
		host.route("/MiuraUpgrade/mpi", request -> release(host, request, "MPI", mpiVersion));
		host.route("/MiuraUpgrade/cfg", request -> {
			host.checkSession(request);
			JsonNode held = request.path("filesMap");
			ObjectNode reply = host.mapper.createObjectNode();
			ArrayNode files = reply.putArray("cfgFiles");
			for (Map.Entry<String, byte[]> f : configFiles.entrySet()) {
				if (!MiuraReader.version(f.getValue()).equals(held.path(f.getKey()).getTextValue())) {
					String name = f.getKey();
					ObjectNode file = files.addObject();
					file.put("fileData", f.getValue());
					file.put("fileName", name.substring(0, name.lastIndexOf('.')));
					file.put("fileExt", name.substring(name.lastIndexOf('.')));
				}
			}
			reply.put("updateAvailable", files.size() > 0);
			return reply;
		});
	}

	private Object release(PaymentHost host, JsonNode request, String kind, String version) throws PaymentHost.HostError {
		host.checkSession(request);
		String image = "M000-" + kind + "-V" + version;
		String prefix = kind.equals("OS") ? "miuraOS" : "miuraMPI";
		String second = kind.equals("OS") ? "miuraOSUpdate" : "miuraMPIConf";
		ObjectNode reply = host.mapper.createObjectNode();
		reply.put(prefix, image(kind, version));
		reply.put(prefix + "Name", image);
		reply.put(prefix + "FileExt", ".tar.gz");
		reply.put(second, (image + ".tar.gz").getBytes());
		reply.put(second + "Name", kind.toLowerCase() + "-update");
		reply.put(second + "FileExt", ".txt");
		return reply;
	}

	/** The release image: some 30 KB that differ with kind and version. */
	static byte[] image(String kind, String version) {
		byte[] image = new byte[30000 + version.length() * 97];
		byte[] block = MiuraReader.md5((kind + version).getBytes());
		for (int i = 0; i < image.length; i++) {
			if (i % 16 == 0) {
				block = MiuraReader.md5(block);
			}
			image[i] = block[i % 16];
		}
		return image;
	}

	private String cfgVersion() {
		StringBuilder all = new StringBuilder();
		for (Iterator<byte[]> i = configFiles.values().iterator(); i.hasNext();) {
			all.append(MiuraReader.version(i.next()));
		}
		return MiuraReader.version(all.toString().getBytes());
	}
}
