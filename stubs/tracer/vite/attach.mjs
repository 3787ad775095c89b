// Stand-in for a browser tab, for the recorder's URL route: a real browser is a host program this
// project does not rebuild. The sidecar's open-web runs it with node as `node attach.mjs <url>`, with
// WTFCODE_TRACE_ADDR and WTFCODE_TRACE_TOKEN naming its collector. It opens the page by fetching it
// and runs the page's recorder (the runtime.js stand-in beside it) as the tab would.
import runtime from './runtime.js';

const url = process.argv[2];
const response = await fetch(url).catch((error) => ({ ok: false, status: error.message }));
if (!response.ok) {
  console.error(`[browser stand-in] could not open ${url}: ${response.status}`);
  process.exit(1);
}
runtime.record({
  url,
  text: await response.text(),
  addr: process.env.WTFCODE_TRACE_ADDR,
  token: process.env.WTFCODE_TRACE_TOKEN,
});
