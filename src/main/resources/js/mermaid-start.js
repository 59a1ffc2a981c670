// Draws every "pre.mermaid" block of the page once it has loaded.
mermaid.initialize({ startOnLoad: true });
