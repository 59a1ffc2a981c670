// Fills each list-git-folder container with the entries of its folder, read from the plug-in's REST
// listDir; a click on a folder opens or closes its entries. The text "null" in an attribute means none.
(function () {
    function attribute(container, name) {
        var value = container.getAttribute('data-' + name);
        return value === 'null' ? null : value;
    }

    function load(container, path, list) {
        var baseUrl = attribute(container, 'baseurl');
        var query = 'path=' + encodeURIComponent(path || '/')
            + '&branch=' + encodeURIComponent(attribute(container, 'branch') || '')
            + '&baseurl=' + encodeURIComponent(baseUrl);
        if (attribute(container, 'commit')) {
            query += '&commitId=' + encodeURIComponent(attribute(container, 'commit'));
        }
        fetch(baseUrl + encodeURIComponent(attribute(container, 'repo')) + '/listDir?' + query,
            { credentials: 'same-origin', headers: { Accept: 'application/json' } })
            .then(function (response) {
                if (!response.ok) {
                    throw new Error('HTTP ' + response.status);
                }
                return response.json();
            })
            .then(function (items) {
                show(container, items, list);
            })
            .catch(function (error) {
                list.textContent = 'The folder could not be read: ' + error.message;
            });
    }

    function show(container, items, list) {
        list.innerHTML = '';
        items.forEach(function (item) {
            var entry = document.createElement('li');
            entry.className = 'git-plugin-' + item.type;
            // The server sends the entry as encoded HTML, a link for a file.
            entry.innerHTML = item.text;
            if (item.type === 'folder') {
                var children = document.createElement('ul');
                entry.style.cursor = 'pointer';
                entry.addEventListener('click', function (event) {
                    event.stopPropagation();
                    if (children.childElementCount > 0) {
                        children.innerHTML = '';
                    } else {
                        load(container, item.id, children);
                    }
                });
                entry.appendChild(children);
            }
            list.appendChild(entry);
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('div.container[data-repo]').forEach(function (container) {
            var list = document.createElement('ul');
            container.appendChild(list);
            load(container, attribute(container, 'path'), list);
        });
    });
})();
